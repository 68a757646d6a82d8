/*
 * Turns the model into FDS 6 text, written to a UTF-8 file by renderFile or returned as a string
 * by renderString; both go through render with a CHID taken from the file name or from the
 * simulation parameters. render writes each enabled object through renderObjects, renderGrid,
 * renderHole and renderObst, and each of those builds its record with a Rec. Rec.end appends the
 * object's custom FDS props that the renderer did not already set, asks FDSRenderProps about
 * fields the parsers mark unsupported, and wraps lines past 80 characters. A restart run gets
 * RESTART=.TRUE. added to the first &MISC additional record, or a new &MISC record when there is
 * none.
 */
package eltabex.io.fds.v6.renderers;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.Grid;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.reaction.Reaction;
import eltabex.io.fds.EnabledFilter;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.v6.parsers.AFDS6Parser;
import eltabex.io.fds.v6.parsers.GeomParser;
import eltabex.io.fds.v6.parsers.GridParser;
import eltabex.io.fds.v6.parsers.HoleParser;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

/**
 * Writes the model in FDS 6 syntax: HEAD, TIME, MESH (+TRNX/Y/Z), SURF, REAC, HOLE, GEOM, OBST, the additional
 * records and TAIL; each object's custom FDS props are written with it.
 */
public class FDS6Renderer implements FDSRenderer
{
    /** FDS surfaces that exist without a SURF record. */
    private static final Set<String> s_predefinedSurfs = Set.of(Surface.INERT, Surface.OPEN, Surface.MIRROR,
        "PERIODIC", "HVAC");

    private final PyroMod d_mod;
    private final FDSRenderProps d_props;
    /**
     * Built lazily by unsupported() on the first Rec.end with an object, then kept for this
     * renderer's lifetime.
     */
    private Map<String, Map<String, String>> d_unsupported;

    public FDS6Renderer(PyroMod mod, FDSRenderProps props)
    {
        d_mod = mod;
        d_props = props;
    }

    /**
     * @return the CHID FDS will use for the input file: its name without folder and extension, with the
     *         characters FDS does not take in a CHID replaced by '_'.
     */
    public static String getProperCHID(String filename)
    {
        // Strips the folder first, so "/runs/room 1.fds" becomes "room 1.fds", then "room 1", then
        // "room_1".
        String name = new File(filename).getName();
        int dot = name.lastIndexOf('.');
        // Only a dot after the first character counts as an extension, so a name like ".fds" keeps
        // its whole text.
        if (dot > 0)
            name = name.substring(0, dot);
        return name.replaceAll("[^A-Za-z0-9_\\-]", "_");
    }

    @Override
    public void renderFile(File file) throws IOException
    {
        // try-with-resources closes the writer even when render throws, which can leave a partly
        // written file.
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))
        {
            render(out, getProperCHID(file.getPath()));
        }
    }

    @Override
    public String renderString()
    {
        StringWriter out = new StringWriter();
        try
        {
            String chid = d_mod.getSimParams().getCHID();
            // A null or empty CHID falls back to "untitled", so the HEAD record always has a CHID.
            render(out, chid == null || chid.isEmpty() ? "untitled" : chid);
        }
        catch (IOException e)
        {
            // StringWriter does not throw; the checked exception is rethrown unchecked only
            // because render declares it.
            throw new UncheckedIOException(e);
        }
        return out.toString();
    }

    private void render(Writer out, String chid) throws IOException
    {
        SimParams sim = d_mod.getSimParams();
        // str skips a null value, so a model without a title writes no TITLE field.
        out.write(new Rec("HEAD", sim).str("CHID", chid).str("TITLE", sim.getTitle()).end());
        UnitDouble begin = sim.getTime().getStartTime();
        // In a preview run the stop time is the start time, so FDS ends as soon as it begins.
        UnitDouble end = d_props.isPreview() ? begin : sim.getTime().getStopTime();
        Rec time = new Rec("TIME", sim);
        if (begin != null)
            time.num("T_BEGIN", begin.getValue(SI.SECOND));
        if (end != null)
            time.num("T_END", end.getValue(SI.SECOND));
        out.write(time.end());
        // True from the start when this is not a restart, which turns off both the &MISC rewrite
        // and the appended &MISC record.
        boolean miscDone = !d_props.isRestart();
        List<Grid> grids = d_mod.getGridManager().flatten(new EnabledFilter());
        out.write("\n");
        // Meshes are numbered from 1 in the order they are written, and renderGrid uses that
        // number in the TRN records.
        for (int m = 0; m < grids.size(); m++)
            renderGrid(out, grids.get(m), m + 1);
        renderObjects(d_mod.getSurfaceMgr().flatten(new EnabledFilter()), out);
        renderObjects(d_mod.getReactions().flatten(new EnabledFilter()), out);
        renderObjects(d_mod.getObstructions().flatten(new EnabledFilter()), out);
        out.write("\n");
        for (String rec : d_mod.getAdditionalRecords())
        {
            // The match ignores case, and only the first &MISC record is changed; substring(5)
            // keeps everything after "&MISC", so "&MISC TMPA=20. /" becomes "&MISC RESTART=.TRUE.,
            // TMPA=20. /".
            if (!miscDone && rec.toUpperCase().startsWith("&MISC"))
            {
                rec = "&MISC RESTART=.TRUE.," + rec.substring(5);
                miscDone = true;
            }
            out.write(rec + "\n");
        }
        if (!miscDone)
            out.write("&MISC RESTART=.TRUE. /\n");
        // TAIL is always written last, after the additional records.
        out.write("\n&TAIL /\n");
    }

    @Override
    public void renderObjects(Collection<?> objs, Writer out) throws IOException
    {
        for (Object obj : objs)
        {
            // Composites are flattened recursively; objects of other types are skipped without
            // output.
            if (obj instanceof Composite)
                renderObjects(((Composite<?>)obj).flatten(), out);
            else if (obj instanceof Grid)
                renderGrid(out, (Grid)obj, 0);
            else if (obj instanceof Surface)
            {
                Surface s = (Surface)obj;
                // Surfaces that FDS defines itself are used by name only and get no SURF record.
                if (!s_predefinedSurfs.contains(s.getName()))
                    out.write(new Rec("SURF", s).str("ID", s.getName()).rgba(s.getColor()).end());
            }
            else if (obj instanceof Reaction)
                out.write(new Rec("REAC", (Reaction)obj).str("ID", ((Reaction)obj).getName()).end());
            else if (obj instanceof Hole)
                renderHole(out, (Hole)obj);
            else if (obj instanceof Obstruction)
                renderObst(out, (Obstruction)obj);
        }
    }

    // meshNumber > 0: the mesh's number in the file, for its TRN records
    private void renderGrid(Writer out, Grid g, int meshNumber) throws IOException
    {
        Point3d min = g.getMin().get(SI.METER), max = g.getMax().get(SI.METER);
        // XB interleaves min and max per axis (x1,x2,y1,y2,z1,z2); only RGB is written here, with
        // no TRANSPARENCY.
        Rec r = new Rec("MESH", g).str("ID", g.getName())
            .ints("IJK", g.getNumCells(0), g.getNumCells(1), g.getNumCells(2))
            .num("XB", min.x, max.x, min.y, max.y, min.z, max.z).rgb(g.getColor()).str("FYI", g.getFYI());
        if (g.getEvacuation() != null)
            r.bool("EVACUATION", g.getEvacuation());
        if (g.getEvacHumans() != null)
            r.bool("EVAC_HUMANS", g.getEvacHumans());
        if (g.getEvacZOffset() != null)
            r.num("EVAC_Z_OFFSET", g.getEvacZOffset().getValue(SI.METER));
        out.write(r.end());
        double[] mins = { min.x, min.y, min.z }, maxes = { max.x, max.y, max.z };
        // Uniform axes need no stretching records, and meshNumber 0 turns them off for every axis.
        for (int axis = 0; axis < 3 && meshNumber > 0; axis++)
        {
            if (g.isUniform(axis))
                continue;
            // piece-wise linear: a CC/PC point wherever the cell width changes
            UnitDouble[] cells = g.getDivisions(axis);
            int n = cells.length;
            // pc is the real position of the boundary after cell c and cc is where that boundary
            // would sit with uniform cells. For min 0, max 3 and widths 1,1,0.5,0.5 (n = 4), only
            // the step at c = 1 differs, giving TRNX CC = 2*3/4 = 1.5 and PC = 2.0.
            double pc = mins[axis];
            for (int c = 0; c < n - 1; c++)
            {
                double w = cells[c].getValue(SI.METER);
                pc += w;
                // Widths within a relative 1e-9 of each other count as equal, so rounding noise
                // writes no extra points.
                if (Math.abs(cells[c + 1].getValue(SI.METER) - w) <= 1e-9 * Math.abs(w))
                    continue;
                double cc = mins[axis] + (c + 1) * (maxes[axis] - mins[axis]) / n;
                out.write(new Rec("TRN" + "XYZ".charAt(axis), null).ints("MESH_NUMBER", meshNumber)
                    .num("CC", cc).num("PC", pc).end());
            }
        }
    }

    private void renderHole(Writer out, Hole h) throws IOException
    {
        Rec r = new Rec("HOLE", h).str("ID", h.getName()).xb(h.getBounds());
        // A hidden hole is written with COLOR='INVISIBLE' instead of a colour; the parser reads
        // that back as its invisible colour.
        if (!h.isVisible())
            r.str("COLOR", "INVISIBLE");
        else
            r.rgba(h.getColor());
        Pair<Boolean, String> evac = h.getEvac();
        if (evac.v1 != null)
            r.bool("EVACUATION", evac.v1);
        // A null mesh name leaves out MESH_ID, because str skips null values.
        r.str("MESH_ID", evac.v2);
        out.write(r.end());
    }

    private void renderObst(Writer out, Obstruction o) throws IOException
    {
        Surface[] surfs = o.getSurfaces();
        // Without option bit 128 the obstruction is written as a plain OBST box with only its
        // first surface.
        if (!o.getOptions(128))
        {
            Rec r = new Rec("OBST", o).str("ID", o.getName()).xb(o.getBounds());
            out.write((surfs.length > 0 ? r.str("SURF_ID", surfs[0].getName()) : r).end());
            return;
        }
        Mesh mesh = o.getGeomNode().getMesh();
        int ntri = mesh.indices.length / 3;
        List<String> ids = new ArrayList<>();
        // Vertices are flattened to x,y,z triples, which is the layout VERTS is written in.
        double[] verts = new double[mesh.vertices.length * 3];
        for (int v = 0; v < mesh.vertices.length; v++)
        {
            verts[3 * v] = mesh.vertices[v].x;
            verts[3 * v + 1] = mesh.vertices[v].y;
            verts[3 * v + 2] = mesh.vertices[v].z;
        }
        int[] faces = new int[ntri * 4];
        for (int t = 0; t < ntri; t++)
        {
            for (int k = 0; k < 3; k++)
                faces[4 * t + k] = mesh.indices[3 * t + k] + 1;
            // A surface per triangle is used only when there are exactly as many surfaces as
            // triangles; otherwise every face takes surfs[0]. Two surfaces for two triangles pair
            // up one to one, while three surfaces for two triangles all become surfs[0].
            Surface s = surfs.length == 0 ? null : surfs[Math.min(surfs.length == ntri ? t : 0, surfs.length - 1)];
            if (s != null && !ids.contains(s.getName()))
                ids.add(s.getName());
            // The fourth FACES value is the 1-based position of the surface in SURF_ID, where
            // names are listed once in the order faces first use them; 0 means no surface.
            faces[4 * t + 3] = s == null ? 0 : ids.indexOf(s.getName()) + 1;
        }
        // An empty id array fails str's length check, so no SURF_ID is written when the
        // obstruction has no surfaces.
        Rec r = new Rec("GEOM", o).str("ID", o.getName()).str("SURF_ID", ids.toArray(new String[0]));
        // With no triangles the GEOM record carries only its ID and surfaces.
        if (ntri > 0)
            r.rows("VERTS", 3, verts).rows("FACES", 4, faces);
        out.write(r.end());
    }

    // fields that the parsers of a record type mark unsupported, with the FDS version they need
    private Map<String, String> unsupported(String type)
    {
        if (d_unsupported == null)
        {
            d_unsupported = new HashMap<>();
            // The parsers are created with null only to ask for their record types and
            // unsupported-field tables.
            for (AFDS6Parser p : new AFDS6Parser[]{ new GridParser(null), new HoleParser(null, null),
                new GeomParser(null) })
            {
                Set<String> types = new HashSet<>();
                p.getRecordTypes(types);
                for (String t : types)
                    p.getUnsupportedFields(t, d_unsupported.computeIfAbsent(t, k -> new HashMap<>()));
            }
        }
        // Record types no parser lists get an empty map, so none of their custom fields are
        // queried.
        return d_unsupported.getOrDefault(type, Map.of());
    }

    // one record being written: its fields, then the object's custom props not written yet
    private class Rec
    {
        private final String d_type;
        private final ICustomFDSPropsContainer d_obj;
        /**
         * Insertion order gives the field order in the file; putting a key again replaces the
         * value but keeps its first position.
         */
        private final Map<String, String> d_fields = new LinkedHashMap<>();

        Rec(String type, ICustomFDSPropsContainer obj)
        {
            d_type = type;
            d_obj = obj;
        }

        Rec str(String key, String... vals)
        {
            if (vals.length > 0 && vals[0] != null)
            {
                List<String> q = new ArrayList<>();
                // A value containing an apostrophe is wrapped in double quotes, e.g. it's becomes
                // "it's"; other values get single quotes.
                for (String v : vals)
                    q.add(v.contains("'") ? "\"" + v + "\"" : "'" + v + "'");
                d_fields.put(key, String.join(",", q));
            }
            return this;
        }

        Rec num(String key, double... vals)
        {
            return rows(key, 0, vals);
        }

        // perLine > 0: a line break after each perLine values
        Rec rows(String key, int perLine, double[] vals)
        {
            String[] s = new String[vals.length];
            for (int m = 0; m < vals.length; m++)
                s[m] = d_props.getDecimalFormatter().format(vals[m]);
            return put(key, perLine, s);
        }

        Rec ints(String key, int... vals)
        {
            return rows(key, 0, vals);
        }

        Rec rows(String key, int perLine, int[] vals)
        {
            String[] s = new String[vals.length];
            for (int m = 0; m < vals.length; m++)
                s[m] = Integer.toString(vals[m]);
            return put(key, perLine, s);
        }

        private Rec put(String key, int perLine, String[] s)
        {
            StringBuilder sb = new StringBuilder();
            for (int m = 0; m < s.length; m++)
                sb.append(m == 0 ? "" : perLine > 0 && m % perLine == 0 ? ",\n      " : ",").append(s[m]);
            d_fields.put(key, sb.toString());
            return this;
        }

        Rec bool(String key, boolean val)
        {
            d_fields.put(key, val ? ".TRUE." : ".FALSE.");
            return this;
        }

        Rec rgb(Color c)
        {
            return c == null ? this : ints("RGB", c.getRed(), c.getGreen(), c.getBlue());
        }

        // RGB, and TRANSPARENCY when the colour is not opaque
        Rec rgba(Color c)
        {
            rgb(c);
            // TRANSPARENCY is alpha/255, e.g. alpha 128 gives about 0.502, which the parser rounds
            // back to 128; an opaque colour writes none.
            return c == null || c.getAlpha() == 255 ? this : num("TRANSPARENCY", c.getAlpha() / 255.0);
        }

        Rec xb(AABox b)
        {
            Point3d min = b.getMin(), max = b.getMax();
            return num("XB", min.x, max.x, min.y, max.y, min.z, max.z);
        }

        String end()
        {
            if (d_obj != null)
            {
                // Only the custom props stored for this record type are added here.
                CustomFDSProps custom = d_obj.getCustomFDSProps(d_type);
                Map<String, String> unsupp = unsupported(d_type);
                for (Map.Entry<String, String> e : custom.getProps().entrySet())
                {
                    String key = e.getKey();
                    // A field the renderer already set wins over a custom prop of the same name.
                    if (d_fields.containsKey(key))
                        continue;
                    String v = unsupp.get(key);
                    // A field marked unsupported is kept only if allowUnsupported agrees; the
                    // description names the field, the record type and, when known, the FDS
                    // version it needs.
                    if (v != null && !d_props.allowUnsupported(String.format(Intl.intl("%1$s of %2$s records"), key,
                        d_type) + (v.equals("UNSUPPORTED") ? "" : " (" + v + ")")))
                        continue;
                    d_fields.put(key, e.getValue());
                }
            }
            StringBuilder sb = new StringBuilder("&").append(d_type);
            String sep = " ";
            for (Map.Entry<String, String> e : d_fields.entrySet())
            {
                sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
                // After each field, the next separator breaks the line once the text since the
                // last line break is longer than 80 characters.
                sep = (sb.length() - sb.lastIndexOf("\n") > 80) ? ",\n      " : ", ";
            }
            return sb.append(" /\n").toString();
        }
    }
}
