package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.reaction.Reaction;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

/**
 * The state of one FDS 6 import: the model the parsers fill, the MULT records, the names taken and the
 * warnings. parse() dispatches the records by type to the parsers.
 */
public class FDS6ParsingInfo
{
    private final PyroMod d_mod;
    private final Map<String, FDSParseRecord> d_mults = new HashMap<>();
    private final Set<String> d_names = new HashSet<>();
    private final List<String> d_warnings = new ArrayList<>();

    public FDS6ParsingInfo(PyroMod mod)
    {
        d_mod = mod;
    }

    /**
     * Reads the records into mod: SURF, REAC, HEAD and TIME first (GEOM names surfaces), then the others in
     * file order; records no parser takes are kept, in order, as additional records.
     * @return the warnings, each naming its record and line, followed by the record.
     * @throws FDSRecordFormatException if a record cannot be read (mod may then be half filled).
     */
    public static List<String> parse(PyroMod mod, List<FDSParseRecord> recs) throws FDSRecordFormatException
    {
        FDS6ParsingInfo info = new FDS6ParsingInfo(mod);
        for (FDSParseRecord rec : recs)
            if (rec.getType().equals("MULT") && rec.getString("ID") != null)
                info.d_mults.put(rec.getString("ID"), rec);
        PinConnParser pins = new PinConnParser(info);
        ModelParser model = new ModelParser(info);
        AFDS6Parser[] parsers = { model, new GridParser(info), new HoleParser(info, pins), new GeomParser(info), pins };
        Map<String, AFDS6Parser> byType = new HashMap<>();
        for (AFDS6Parser p : parsers)
        {
            Set<String> types = new HashSet<>();
            p.getRecordTypes(types);
            types.forEach(t -> byType.put(t, p));
        }
        for (int pass = 0; pass < 2; pass++)
        {
            for (FDSParseRecord rec : recs)
            {
                AFDS6Parser p = byType.get(rec.getType());
                if ((p == model) != (pass == 0))
                    continue;
                if (p == null || !p.parse(rec))
                    mod.getAdditionalRecords().add(rec.getText());
            }
        }
        for (AFDS6Parser p : parsers)
            p.done();
        return info.d_warnings;
    }

    public PyroMod getContainer()
    {
        return d_mod;
    }

    FDSParseRecord getMult(String id)
    {
        return d_mults.get(id);
    }

    boolean isNameUsed(IPyroObject obj, String name)
    {
        return d_names.contains(obj.getClass().getName() + ":" + name);
    }

    void addName(IPyroObject obj)
    {
        d_names.add(obj.getClass().getName() + ":" + obj.getName());
    }

    void addWarning(FDSParseRecord rec, String problem, String action)
    {
        d_warnings.add(String.format(Intl.intl("&%1$s (line %2$d): %3$s %4$s"), rec.getType(), rec.getLine(),
            problem, action) + "\n    " + rec.getText());
    }

    // HEAD and TIME to the simulation parameters, SURF and REAC to objects by ID; TAIL is dropped (written anew)
    private static class ModelParser extends AFDSObjParser
    {
        ModelParser(FDS6ParsingInfo info)
        {
            super(info);
        }

        @Override
        public void getRecordTypes(Set<String> types)
        {
            types.addAll(List.of("HEAD", "TIME", "SURF", "REAC", "TAIL"));
        }

        @Override
        public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
        {
        }

        @Override
        protected boolean process(FDSParseRecord rec)
        {
            SimParams sim = getContainer().getSimParams();
            switch (rec.getType())
            {
                case "HEAD":
                    if (rec.contains("CHID"))
                        sim.setCHID(rec.getString("CHID"));
                    if (rec.contains("TITLE"))
                        sim.setTitle(rec.getString("TITLE"));
                    parseCustomFDSProps(sim, rec);
                    break;
                case "TIME":
                    sim.getTime().setStartTime(rec.getUnitDouble("T_BEGIN", true));
                    sim.getTime().setStopTime(rec.getUnitDouble("T_END", true));
                    parseCustomFDSProps(sim, rec);
                    break;
                case "SURF":
                    Surface surf = new Surface(generateName(rec, "ID", Intl.intl("Surface")));
                    Color c = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);
                    if (c == INVISIBLE_COLOR)
                        rec.unread("COLOR");
                    else
                        surf.setColor(c);
                    parseCustomFDSProps(surf, rec);
                    autoRename(surf);
                    flagObjectAdded(surf);
                    getContainer().getSurfaceMgr().add(surf);
                    break;
                case "REAC":
                    Reaction reac = new Reaction(generateName(rec, "ID", Intl.intl("Reaction")));
                    parseCustomFDSProps(reac, rec);
                    autoRename(reac);
                    flagObjectAdded(reac);
                    getContainer().getReactions().add(reac);
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
