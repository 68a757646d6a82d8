package eltabex.io.fds;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Locale;

/**
 * How the FDS renderer writes a file: the number format, and whether it writes a restart or a results
 * preview (T_END = T_BEGIN) run.
 */
public class FDSRenderProps
{
    public interface IDecimalFormatter
    {
        String format(double val);
    }

    /** 1.234560E+00 */
    public static class ScientificFormatter implements IDecimalFormatter
    {
        @Override
        public String format(double val)
        {
            return String.format(Locale.US, "%.6E", val);
        }
    }

    /** Fixed decimals, right-aligned in width characters. */
    public static class AlignedFormatter implements IDecimalFormatter
    {
        public final int width;
        public final int numDecimals;

        public AlignedFormatter(int width, int numDecimals)
        {
            this.width = width;
            this.numDecimals = numDecimals;
        }

        @Override
        public String format(double val)
        {
            return String.format(Locale.US, "%" + width + "." + numDecimals + "f", val);
        }
    }

    /** Shortest form with at most precision significant digits (easy to read). */
    public static class GeneralFormatter implements IDecimalFormatter
    {
        public final int precision;

        public GeneralFormatter(int precision)
        {
            this.precision = precision;
        }

        @Override
        public String format(double val)
        {
            if (Double.isNaN(val) || Double.isInfinite(val))
                return Double.toString(val);
            String s = new BigDecimal(val).round(new MathContext(precision)).stripTrailingZeros().toPlainString();
            return s.contains(".") ? s : s + ".0";
        }
    }

    private IDecimalFormatter d_formatter = new ScientificFormatter();
    private boolean d_restart;
    private boolean d_preview;

    public FDSRenderProps()
    {
    }

    public FDSRenderProps(FDSRenderProps copy)
    {
        d_formatter = copy.d_formatter;
        d_restart = copy.d_restart;
        d_preview = copy.d_preview;
    }

    public IDecimalFormatter getDecimalFormatter()
    {
        return d_formatter;
    }

    public void setDecimalFormatter(IDecimalFormatter formatter)
    {
        d_formatter = formatter;
    }

    public boolean isRestart()
    {
        return d_restart;
    }

    /** Writes &MISC RESTART=.TRUE. (resuming a run). */
    public void setRestart(boolean restart)
    {
        d_restart = restart;
    }

    public boolean isPreview()
    {
        return d_preview;
    }

    /** Writes T_END = T_BEGIN (results preview run). */
    public void setPreview(boolean preview)
    {
        d_preview = preview;
    }

    /**
     * Asked before the renderer writes something the chosen FDS version cannot take.
     * @param what describes it for the user
     * @return true to write it, false to leave it out
     */
    public boolean allowUnsupported(String what)
    {
        return true;
    }
}
