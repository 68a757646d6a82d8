/*
 * Tests FDS import, both through the application and straight through the parser. importFile()
 * runs an ImportFDSFile task on the event thread into the shared application's model and hands
 * back the task so callers can read getSuccess(). parse() feeds text to the parser on a fresh
 * model and returns its warnings, or throws FDSRecordFormatException. The tests cover meshes, MULT
 * copies, TRN stretching, holes, GEOM faces, surfaces, reactions, kept records, the recent-files
 * menu, and where warnings and errors point.
 */
package eltabex.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import org.jscience.physics.units.SI;

import eltabex.TestApp;
import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.reaction.Reaction;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.parsers.FDS6ParsingInfo;

public class ImportFDSTest
{
    static EltaBex s_app;

    @BeforeAll
    static void startApp() throws Exception
    {
        // Guarded so that ExportFDSTest, which also calls this, shares the one application
        // whichever class runs first.
        if (s_app != null)
            return;
        s_app = TestApp.build();
    }

    /** Imports src/test/resources/eltabex/io/sample.fds into the application's model. */
    static ImportFDSFile importFile(File file) throws Exception
    {
        PyroMod mod = s_app.getMediator();
        ImportFDSFile tsk = new ImportFDSFile(s_app, mod, file.getPath());
        // The task itself is returned, not exec's result, so callers read getSuccess() once
        // invokeAndWait has returned.
        SwingUtilities.invokeAndWait(() -> mod.getTaskManager().exec(tsk, "Import FDS File", 2));
        return tsk;
    }

    static File sampleFile() throws Exception
    {
        File f = File.createTempFile("sample", ".fds");
        f.deleteOnExit();
        // REPLACE_EXISTING is needed because createTempFile has already created the file, which
        // Files.copy would otherwise refuse. The resource is looked up beside this class, in
        // eltabex/io.
        Files.copy(ImportFDSTest.class.getResourceAsStream("sample.fds"), f.toPath(),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    static double cell(Grid g, int axis, int i)
    {
        return g.getDivisions(axis)[i].getValue(SI.METER);
    }

    @Test
    void importsSampleThroughTask() throws Exception
    {
        File f = sampleFile();
        assertTrue(importFile(f).getSuccess());
        PyroMod mod = s_app.getMediator();
        List<Grid> grids = mod.getGridManager().flatten();
        // The MULT copy of Mesh1 is named Mesh1_1, is grouped with Mesh1, and sits at x = 2.0.
        assertEquals(List.of("Mesh1", "Mesh1_1", "Mesh2"), grids.stream().map(Grid::getName).toList());
        assertTrue(mod.getGridManager().getChildren().get(0) instanceof GridList, "MULT copies are grouped");
        assertEquals(2.0, grids.get(1).getMin().x(SI.METER), 1e-9);
        // Mesh2's x cells are not uniform: the first is 2/3 m wide and the tenth 2/7 m.
        assertEquals(2.0 / 3, cell(grids.get(2), 0, 0), 1e-9);
        assertEquals(2.0 / 7, cell(grids.get(2), 0, 9), 1e-9);
        List<Hole> holes = mod.getObstructions().flatten(Hole.class);
        assertEquals(2, holes.size());
        assertFalse(holes.get(1).isVisible());
        // Custom properties hold values as written: strings keep their quotes, and numbers are
        // text such as "500.0".
        assertEquals("'timer'", holes.get(0).getCustomFDSProps("HOLE").getProps().get("DEVC_ID"));
        Obstruction tet = mod.getObstructions().flatten(Obstruction.class).get(0);
        assertEquals("tet", tet.getName());
        // The indices hold three vertices per triangle, so 12 entries make 4 faces.
        assertEquals(4, tet.getGeomNode().getMesh().indices.length / 3);
        assertEquals(2.0, tet.getBounds().getMin().x, 1e-9);
        assertEquals(List.of("FIRE", "WALL"), mod.getSurfaceMgr().flatten().stream().map(Surface::getName).toList());
        assertEquals("500.0", mod.getSurfaceMgr().flatten().get(0).getCustomFDSProps("SURF").getProps().get("HRRPUA"));
        Reaction reac = mod.getReactions().flatten().get(0);
        assertEquals("'PROPANE'", reac.getCustomFDSProps("REAC").getProps().get("FUEL"));
        assertEquals("sample", mod.getSimParams().getCHID());
        assertEquals(30.0, mod.getSimParams().getTime().getStopTime().getValue(SI.SECOND), 1e-9);
        assertEquals("0.05", mod.getSimParams().getCustomFDSProps("TIME").getProps().get("DT"));
        List<String> recs = mod.getAdditionalRecords();
        // Records not turned into objects are kept in file order; substring(1, 5) takes the four
        // letters after '&'.
        assertEquals(List.of("MULT", "MATL", "OBST", "DEVC", "SLCF"), recs.stream().map(r -> r.substring(1, 5)).toList());
        // A successful import puts the file at the top of the FDS recent-files menu.
        assertTrue(s_app.getFDSMRUMenu().getItem(0).getText().endsWith(f.getPath()));
    }

    @Test
    void formatErrorLeavesModelAsItWas() throws Exception
    {
        // The sample, with its three meshes, is the model the failed import must leave unchanged.
        importFile(sampleFile());
        File bad = File.createTempFile("bad", ".fds");
        bad.deleteOnExit();
        Files.writeString(bad.toPath(), "&MESH IJK=4,4,4, XB=0,1,0,1,0,1 /\n&TRNX PC=0.5 /\n");
        assertFalse(importFile(bad).getSuccess());
        assertEquals(3, s_app.getMediator().getGridManager().flatten().size());
        String[] shown = new String[1];
        // The error dialog is found among the showing JDialogs. Its text is kept and the dialog is
        // disposed so it does not stay open into later tests.
        SwingUtilities.invokeAndWait(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w instanceof javax.swing.JDialog && w.isShowing())
                {
                    shown[0] = text(w);
                    w.dispose();
                }
        });
        assertTrue(shown[0].contains("&TRNX (line 2)"), shown[0]);
    }

    /**
     * Depth-first search for the first JTextArea's text; returns null when there is none.
     */
    static String text(java.awt.Component c)
    {
        if (c instanceof javax.swing.JTextArea)
            return ((javax.swing.JTextArea)c).getText();
        if (c instanceof java.awt.Container)
            for (java.awt.Component k : ((java.awt.Container)c).getComponents())
                if (text(k) != null)
                    return text(k);
        return null;
    }

    static List<String> parse(PyroMod mod, String text)
    {
        return FDS6ParsingInfo.parse(mod, FDSParseRecord.readAll(text));
    }

    @Test
    void trnInterpolation()
    {
        PyroMod mod = new PyroMod(true);
        // Eight cells over computational 0 to 4 are 0.5 wide each. CC=2 maps to 1 m, so cells 0 to
        // 3 share 1 m (0.25 each) and cells 4 to 7 share 3 m (0.75 each).
        parse(mod, "&MESH IJK=8,2,2, XB=0,4,0,1,0,1 /\n&TRNX CC=2.0, PC=1.0, MESH_NUMBER=1 /");
        Grid g = mod.getGridManager().flatten().get(0);
        assertEquals(0.25, cell(g, 0, 3), 1e-9);
        assertEquals(0.75, cell(g, 0, 4), 1e-9);
        assertEquals(4.0, g.getMax().x(SI.METER), 1e-9);
        // segments of 1.5 cells each: the cells follow the rounded positions and fill the mesh exactly
        mod = new PyroMod(true);
        // With six cells, CC 0.25, 0.5 and 0.75 fall at cell positions 1.5, 3 and 4.5, rounded to
        // 2, 3 and 5. So cells 0 and 1 share 0.2 m, cell 2 takes 0.3 m, cells 3 and 4 share 0.3 m,
        // and cell 5 takes 0.2 m.
        parse(mod, "&MESH IJK=6,2,2, XB=0,1,0,1,0,1 /\n&TRNX CC=0.25, PC=0.2, MESH_NUMBER=1 /\n"
            + "&TRNX CC=0.5, PC=0.5, MESH_NUMBER=1 /\n&TRNX CC=0.75, PC=0.8, MESH_NUMBER=1 /\n&TRNX CC=1, PC=1, MESH_NUMBER=1 /");
        g = mod.getGridManager().flatten().get(0);
        double[] cells = { 0.1, 0.1, 0.3, 0.15, 0.15, 0.2 };
        for (int i = 0; i < cells.length; i++)
            assertEquals(cells[i], cell(g, 0, i), 1e-9);
    }

    @Test
    void multCopiesInFdsOrder()
    {
        PyroMod mod = new PyroMod(true);
        parse(mod, "&MULT ID='m', DX=2, DY=3, I_UPPER=1, J_LOWER=-1, J_UPPER=0 /\n"
            + "&HOLE ID='h', XB=0,1,0,1,0,1, MULT_ID='m' /");
        List<Hole> holes = mod.getObstructions().flatten(Hole.class);
        assertEquals(4, holes.size());
        double[][] mins = { { 0, -3 }, { 2, -3 }, { 0, 0 }, { 2, 0 } };
        for (int i = 0; i < 4; i++)
        {
            assertEquals(mins[i][0], holes.get(i).getBounds().getMin().x, 1e-9);
            assertEquals(mins[i][1], holes.get(i).getBounds().getMin().y, 1e-9);
        }
        assertNull(holes.get(0).getCustomFDSProps("HOLE").getProps().get("MULT_ID"));
    }

    @Test
    void geomFacesToSurfaces()
    {
        PyroMod mod = new PyroMod(true);
        // 2*'A','X' expands to A, A, X, and the fourth number of each face picks a surface from
        // that list by 1-based index, with 0 giving INERT. So faces 1, 0, 3, 2 give A, INERT, X,
        // A, and the unknown X becomes INERT with the one warning.
        List<String> w = parse(mod, "&SURF ID='A' /\n&GEOM ID='g', SURF_ID=2*'A','X', VERTS=0,0,0, 1,0,0, 0,1,0, 0,0,1,\n"
            + " FACES=1,3,2,1, 1,2,4,0, 2,3,4,3, 3,1,4,2 /");
        Surface[] s = mod.getObstructions().flatten(Obstruction.class).get(0).getSurfaces();
        assertArrayEquals(new String[]{ "A", "INERT", "INERT", "A" },
            java.util.Arrays.stream(s).map(Surface::getName).toArray());
        assertEquals(1, w.size());
        // The warning names the unknown surface and the line where the GEOM record starts.
        assertTrue(w.get(0).contains("'X'") && w.get(0).contains("line 2"), w.get(0));
    }

    @Test
    void warningsNameTheRecord()
    {
        PyroMod mod = new PyroMod(true);
        // The cylindrical mesh is kept as a raw record instead of becoming a grid, yet it still
        // counts in FDS numbering, so MESH_NUMBER=2 names the one grid. The TRNY with IDERIV draws
        // a warning and is skipped, which leaves that grid uniform in y.
        List<String> w = parse(mod, "&MESH IJK=4,4,4, XB=0,1,0,1,0,1, CYLINDRICAL=.TRUE. /\n"
            + "&MESH IJK=4,4,4, XB=0,1,0,1,0,1 /\n&TRNY IDERIV=1, CC=0.5, PC=0.5, MESH_NUMBER=2 /");
        assertEquals(2, w.size());
        assertTrue(w.get(0).startsWith("&MESH (line 1)") && w.get(0).contains("cylindrical"), w.get(0));
        assertTrue(w.get(1).startsWith("&TRNY (line 3)") && w.get(1).contains("IDERIV"), w.get(1));
        assertEquals(1, mod.getGridManager().flatten().size());
        assertTrue(mod.getGridManager().flatten().get(0).isUniform(1));
        assertTrue(mod.getAdditionalRecords().get(0).contains("CYLINDRICAL"));
    }

    @Test
    void formatErrorsNameRecordAndLine()
    {
        // In the second case the blank line counts toward line numbers; in the fourth, a record
        // missing its closing slash is reported at the line where it starts.
        String[][] cases = {
            { "&MESH IJK=4,4,4, XB=0,1,0,1,0,1 /\n&TRNX PC=0.5 /", "&TRNX (line 2)" },
            { "&MESH IJK=4,4,4, XB=0,1,0,1,0,1 /\n\n&TRNX CC=2, PC=0.5, MESH_NUMBER=1 /", "&TRNX (line 3)" },
            { "&HEAD CHID='a' /\n&MESH IJK=4,4, XB=0,1,0,1,0,1 /", "&MESH (line 2)" },
            { "&MESH IJK=4,4,4, XB=0,1,0,1,0,1\n&TIME T_END=1 /", "&MESH (line 1)" },
            { "&GEOM ID='g', VERTS=0,0,0, 1,0,0, 0,1,0, FACES=1,2,3,1 /", "&GEOM (line 1)" } };
        for (String[] c : cases)
        {
            // Each case runs on its own fresh model.
            FDSRecordFormatException e = assertThrows(FDSRecordFormatException.class, () -> parse(new PyroMod(true), c[0]));
            assertTrue(e.getMessage().contains(c[1]), e.getMessage());
        }
    }
}
