package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

/**
 * A parser of some FDS 6 record types: FDS6ParsingInfo hands it each record of its types (process), then
 * calls done(). The helpers read the fields shared by many records.
 */
public abstract class AFDS6Parser
{
    /** What parseColor returns for COLOR='INVISIBLE'. */
    protected static final Color INVISIBLE_COLOR = new Color(0, 0, 0, 0);

    private final FDS6ParsingInfo d_info;

    protected AFDS6Parser(FDS6ParsingInfo parsingInfo)
    {
        d_info = parsingInfo;
    }

    public abstract void getRecordTypes(Set<String> types);

    /**
     * @param unsupportedFields receives field name to "UNSUPPORTED" or the FDS version the field belongs to.
     */
    public abstract void getUnsupportedFields(String type, Map<String, String> unsupportedFields);

    /**
     * @return false if the record is not taken (it is kept as an additional record).
     */
    protected abstract boolean process(FDSParseRecord rec) throws FDSRecordFormatException;

    /** Called after all records were processed. */
    public void done() throws FDSRecordFormatException
    {
    }

    // warns of unsupported fields (they stay as written), then processes; any failure is a format error of rec
    boolean parse(FDSParseRecord rec)
    {
        Map<String, String> unsupported = new TreeMap<>();
        getUnsupportedFields(rec.getType(), unsupported);
        unsupported.forEach((key, version) -> {
            if (rec.contains(key))
                addWarning(rec, version.equals("UNSUPPORTED")
                    ? String.format(Intl.intl("EltaBex does not support %1$s."), key)
                    : String.format(Intl.intl("%1$s is not supported (%2$s)."), key, version),
                    Intl.intl("The field is kept as written."));
        });
        try
        {
            return process(rec);
        }
        catch (FDSRecordFormatException e)
        {
            throw e;
        }
        catch (RuntimeException e)
        {
            // e.g. FACES naming a SURF_ID index the record does not have
            throw new FDSRecordFormatException(rec,
                String.format(Intl.intl("The record cannot be read (%1$s)."), e.getMessage()));
        }
    }

    protected PyroMod getContainer()
    {
        return d_info.getContainer();
    }

    protected void addWarning(FDSParseRecord rec, String problem, String action)
    {
        d_info.addWarning(rec, problem, action);
    }

    protected String parseName(FDSParseRecord rec, String key, Class<?> type)
    {
        String name = rec.getString(key);
        return name == null ? null : name.trim();
    }

    /**
     * @return the colour of RGB (with TRANSPARENCY as alpha), INVISIBLE_COLOR for COLOR='INVISIBLE', null if no
     *         RGB; other named colours stay as written among the custom fields.
     */
    protected Color parseColor(FDSParseRecord rec, String rgbKey, String colorKey, String transpKey, boolean useDefault)
    {
        String name = colorKey == null ? null : rec.getString(colorKey);
        if ("INVISIBLE".equalsIgnoreCase(name))
            return INVISIBLE_COLOR;
        if (name != null)
            rec.unread(colorKey);
        List<Integer> rgb = rec.getList(rgbKey, useDefault);
        if (rgb.isEmpty())
            return null;
        if (rgb.size() != 3 || rgb.stream().anyMatch(c -> c < 0 || c > 255))
            throw new FDSRecordFormatException(rec,
                String.format(Intl.intl("%1$s needs three values from 0 to 255."), rgbKey));
        Double transp = transpKey == null ? null : rec.get(transpKey, false);
        int alpha = transp == null ? 255 : (int)Math.round(Math.max(0, Math.min(1, transp)) * 255);
        return new Color(rgb.get(0), rgb.get(1), rgb.get(2), alpha);
    }

    /**
     * @return the min and max corners of the XB box (six values: x1,x2,y1,y2,z1,z2 in any order per axis).
     */
    protected UnitPoint3D[] parseXB(FDSParseRecord rec, String type, String key, boolean useDefault)
    {
        List<UnitDouble> xb = rec.getList(key, useDefault);
        if (xb.size() != 6)
            throw new FDSRecordFormatException(rec,
                String.format(Intl.intl("%1$s of %2$s needs six values."), key, type));
        double[] v = xb.stream().mapToDouble(u -> u.getValue(SI.METER)).toArray();
        return new UnitPoint3D[]{
            new UnitPoint3D(Math.min(v[0], v[1]), Math.min(v[2], v[3]), Math.min(v[4], v[5]), SI.METER),
            new UnitPoint3D(Math.max(v[0], v[1]), Math.max(v[2], v[3]), Math.max(v[4], v[5]), SI.METER) };
    }

    /**
     * Keeps the fields of rec that no parser read with the container (MULT_ID is applied by applyMult).
     */
    protected void parseCustomFDSProps(ICustomFDSPropsContainer container, FDSParseRecord rec)
    {
        Set<String> types = new HashSet<>();
        container.getCustomFDSTypes(types);
        if (!types.contains(rec.getType()))
            return;
        Map<String, String> fields = rec.getUnreadFields();
        fields.remove("MULT_ID");
        container.setCustomFDSProps(rec.getType(), fields.isEmpty() ? CustomFDSProps.EMPTY : new CustomFDSProps(fields));
    }

    /**
     * @return the object's name and the objects the MULT named by the key field makes of it (FDS order: I fastest,
     *         then J, then K); just the object if the record has no MULT.
     */
    protected <T> Pair<String, List<T>> applyMult(FDSParseRecord rec, String key, T obj)
    {
        List<T> res = new ArrayList<>();
        String name = ((IPyroObject)obj).getName();
        String multId = rec.getString(key);
        FDSParseRecord mult = multId == null ? null : d_info.getMult(multId);
        if (mult == null)
        {
            if (multId != null)
                addWarning(rec, String.format(Intl.intl("MULT '%1$s' is not defined."), multId),
                    Intl.intl("The object is not repeated."));
            res.add(obj);
            return new Pair<>(name, res);
        }
        if (mult.contains("DXB") || mult.contains("N_LOWER") || mult.contains("N_UPPER"))
            addWarning(mult, Intl.intl("EltaBex does not support DXB, N_LOWER and N_UPPER."),
                Intl.intl("Only the I, J and K copies are made."));
        double[] d = new double[6];
        String[] dkeys = { "DX", "DY", "DZ", "DX0", "DY0", "DZ0" };
        for (int m = 0; m < 6; m++)
        {
            Double v = mult.get(dkeys[m], false);
            d[m] = v == null ? 0 : v;
        }
        int[] lim = new int[6];
        String[] lkeys = { "I_LOWER", "I_UPPER", "J_LOWER", "J_UPPER", "K_LOWER", "K_UPPER" };
        for (int m = 0; m < 6; m++)
        {
            Integer v = mult.getInteger(lkeys[m]);
            lim[m] = v == null ? 0 : v;
        }
        for (int k = lim[4]; k <= lim[5]; k++)
            for (int j = lim[2]; j <= lim[3]; j++)
                for (int i = lim[0]; i <= lim[1]; i++)
                {
                    IPyroObject copy = ((IPyroObject)obj).copy();
                    ((IPyroGeomSrc)copy).transform(TransformUtil.translate(d[3] + i * d[0], d[4] + j * d[1],
                        d[5] + k * d[2]));
                    res.add((T)copy);
                }
        return new Pair<>(name, res);
    }

    /** Gives obj a name no object of its class added by this import has. */
    protected void autoRename(IPyroObject obj)
    {
        String base = obj.getName(), name = base;
        for (int n = 1; d_info.isNameUsed(obj, name); n++)
            name = base + "_" + n;
        if (!name.equals(base))
            obj.setName(name);
    }

    /** Notes that obj goes into the model (its name is taken). */
    protected void flagObjectAdded(IPyroObject obj)
    {
        d_info.addName(obj);
    }
}
