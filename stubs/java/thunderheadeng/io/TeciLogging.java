// Stand-in for the maker's thunderheadeng.io class TeciLogging: routes java.util.logging records to two streams
// (below a split level to one, from it on to the other) with a one-line format.
package thunderheadeng.io;

import java.io.PrintStream;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class TeciLogging {
    private TeciLogging() {}

    public static Formatter getDefaultLogFormat() {
        return new Formatter() {
            @Override
            public String format(LogRecord r) {
                String s = String.format("%s %s: %s%n", r.getLevel(), r.getLoggerName(), formatMessage(r));
                if (r.getThrown() != null) {
                    java.io.StringWriter w = new java.io.StringWriter();
                    r.getThrown().printStackTrace(new java.io.PrintWriter(w));
                    s += w;
                }
                return s;
            }
        };
    }

    /** Replaces logger's handlers: records from min below split go to low, records from split on to high. */
    public static void initToSplitHandler(Logger logger, Level min, Level split, Formatter fmt,
                                          PrintStream low, PrintStream high) {
        for (Handler h : logger.getHandlers()) logger.removeHandler(h);
        logger.setLevel(min);
        logger.addHandler(new Handler() {
            {
                setFormatter(fmt);
                setLevel(min);
            }

            @Override
            public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                PrintStream out = r.getLevel().intValue() >= split.intValue() ? high : low;
                out.print(getFormatter().format(r));
            }

            @Override public void flush() { low.flush(); high.flush(); }
            @Override public void close() { flush(); }
        });
    }
}
