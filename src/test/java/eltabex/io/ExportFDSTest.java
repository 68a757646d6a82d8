/*
 * Tests FDS export: rendering a model back to FDS text, the decimal formatters that shape its
 * numbers, stretched-mesh TRN records, and the surface and reaction database exports. The class
 * shares ImportFDSTest's application and helpers. The round-trip test renders the model, writes a
 * file, imports that file again and requires the rendering to come out identical.
 */
package eltabex.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.TestApp;
import eltabex.domain.Grid;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderProps.AlignedFormatter;
import eltabex.io.fds.FDSRenderProps.GeneralFormatter;
import eltabex.io.fds.FDSRenderProps.ScientificFormatter;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class ExportFDSTest
{
    @BeforeAll
    static void startApp() throws Exception
    {
        // ImportFDSTest's startApp returns early once an application exists, so both classes share
        // one, built by whichever class runs first.
        ImportFDSTest.startApp();
    }

    @Test
    void exportThenImportGivesSameModel() throws Exception
    {
        assertTrue(ImportFDSTest.importFile(ImportFDSTest.sampleFile()).getSuccess());
        PyroMod mod = ImportFDSTest.s_app.getMediator();
        // The imported sample's rendering and additional records are the baseline. The records
        // list is copied so the baseline stays fixed whether or not the model hands out its live
        // list.
        String before = FDS.newRenderer(mod, new FDSRenderProps()).renderString();
        List<String> recsBefore = new ArrayList<>(mod.getAdditionalRecords());
        File dir = Files.createTempDirectory("export").toFile();
        File out = new File(dir, "sample.fds");
        assertTrue(ImportFDSTest.s_app.writeFDSFile(out, true));
        String written = Files.readString(out.toPath());
        for (String type : List.of("&HEAD CHID='sample'", "&TIME", "&MESH", "&TRNX", "&SURF", "&REAC", "&HOLE",
            "&GEOM", "&MULT", "&OBST", "&SLCF", "&TAIL"))
            assertTrue(written.contains(type), type);
        assertTrue(ImportFDSTest.importFile(out).getSuccess());
        // Importing the written file must reproduce the exact same rendering, so anything lost or
        // changed on write or read fails here.
        assertEquals(before, FDS.newRenderer(mod, new FDSRenderProps()).renderString());
        assertEquals(recsBefore, mod.getAdditionalRecords());
        out.delete();
        dir.delete();
    }

    @Test
    void formatters()
    {
        // Scientific: six decimals and a signed two-digit exponent.
        assertEquals("1.500000E+00", new ScientificFormatter().format(1.5));
        assertEquals("-2.500000E-03", new ScientificFormatter().format(-0.0025));
        // Aligned(width, decimals) pads on the left to width: "    1.50" is 8 characters, and
        // -12.3456 rounds to "  -12.346", 9 characters.
        assertEquals("    1.50", new AlignedFormatter(8, 2).format(1.5));
        assertEquals("  -12.346", new AlignedFormatter(9, 3).format(-12.3456));
        // General(n) keeps n significant digits and drops trailing zeros but keeps one decimal:
        // 1.23456 gives 1.235, 2 gives 2.0, and 0.00012 stays 0.00012.
        assertEquals("1.235", new GeneralFormatter(4).format(1.23456));
        assertEquals("2.0", new GeneralFormatter(4).format(2));
        assertEquals("0.00012", new GeneralFormatter(3).format(0.00012));

        PyroMod mod = new PyroMod(true);
        mod.getGridManager().add(new Grid("m", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(1, 2, 3, SI.METER), 2, 2, 2));
        FDSRenderProps props = new FDSRenderProps();
        props.setDecimalFormatter(new GeneralFormatter(3));
        // The renderer uses the chosen formatter for XB, so the aligned one pads each coordinate
        // to 6 characters.
        assertTrue(FDS.newRenderer(mod, props).renderString().contains("XB=0.0,1.0,0.0,2.0,0.0,3.0"));
        props.setDecimalFormatter(new AlignedFormatter(6, 1));
        assertTrue(FDS.newRenderer(mod, props).renderString().contains("XB=   0.0,   1.0,   0.0,   2.0,   0.0,   3.0"));
    }

    @Test
    void trnOfStretchedMesh()
    {
        UnitDouble[] dx = new UnitDouble[8];
        // Four cells of 0.25 m and then four of 0.75 m fill 0 to 4 m. The boundary after cell 4
        // sits at computational coordinate 4 x 0.5 = 2.0 and physical 1.0, the single TRNX point
        // expected below.
        for (int i = 0; i < 8; i++)
            dx[i] = new UnitDouble(i < 4 ? 0.25 : 0.75, SI.METER);
        UnitDouble[] dy = Grid.makeUniformDivisions(2, new UnitDouble(0, SI.METER), new UnitDouble(1, SI.METER));
        PyroMod mod = new PyroMod(true);
        // The uniform mesh comes first, so the stretched one is MESH_NUMBER=2, and no TRN record
        // may name mesh 1 or the uniform y axis.
        mod.getGridManager().add(new Grid("u", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(1, 1, 1, SI.METER), 2, 2, 2));
        mod.getGridManager().add(new Grid("s", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 1, 1, SI.METER), dx, dy, dy));
        FDSRenderProps props = new FDSRenderProps();
        props.setDecimalFormatter(new GeneralFormatter(6));
        String text = FDS.newRenderer(mod, props).renderString();
        assertTrue(text.contains("&TRNX MESH_NUMBER=2, CC=2.0, PC=1.0 /"), text);
        assertFalse(text.contains("&TRNY") || text.contains("MESH_NUMBER=1"), text);

        PyroMod back = new PyroMod(true);
        ImportFDSTest.parse(back, text);
        // Parsing the rendered text back must rebuild the same x widths, within 1e-9.
        Grid s = back.getGridManager().flatten().get(1);
        double[] widths = Arrays.stream(s.getDivisions(0)).mapToDouble(d -> d.getValue(SI.METER)).toArray();
        assertArrayEquals(Arrays.stream(dx).mapToDouble(d -> d.getValue(SI.METER)).toArray(), widths, 1e-9);
    }

    /** File > Export > name with the file chosen in its file chooser; @return what was written */
    static String exportThroughMenu(String name, File file) throws Exception
    {
        // The handler picks file in the chooser that the menu item opens, then approves it.
        TestApp.answering(d -> {
            JFileChooser fc = TestApp.find(d, JFileChooser.class, new ArrayList<>()).get(0);
            fc.setSelectedFile(file);
            fc.approveSelection();
        }, () -> TestApp.menu(ImportFDSTest.s_app, "File", "Export", name).doClick());
        return Files.readString(file.toPath());
    }

    @Test
    void surfaceAndReactionDatabasesKeepTransparency() throws Exception
    {
        PyroMod mod = ImportFDSTest.s_app.getMediator();
        String text = "&SURF ID='BURNER', HRRPUA=750.0, RGB=255,64,0, TRANSPARENCY=0.6 /\n&REAC ID='R1', FUEL='PROPANE' /\n";
        SwingUtilities.invokeAndWait(() -> assertTrue(
            mod.getTaskManager().exec(new ImportFDSFile(ImportFDSTest.s_app, mod, "db.fds", text), "Import", 2)));
        File dir = Files.createTempDirectory("db").toFile();
        String surfs = exportThroughMenu("Surface Database...", new File(dir, "surf.fds"));
        // The expected text uses the application's own formatter, so the check holds whichever
        // formatter the application is set to.
        String transparency = "TRANSPARENCY=" + ImportFDSTest.s_app.getFDSRenderProps().getDecimalFormatter().format(0.6);
        assertTrue(surfs.contains("&SURF ID='BURNER'") && surfs.contains(transparency), surfs);
        String reacs = exportThroughMenu("Reaction Database...", new File(dir, "reac.fds"));
        // The reaction export must not include surfaces.
        assertTrue(reacs.contains("&REAC ID='R1'") && !reacs.contains("&SURF"), reacs);
        FDSRenderProps props = new FDSRenderProps();
        for (FDSRenderProps.IDecimalFormatter f : List.of(new ScientificFormatter(), new AlignedFormatter(8, 2), new GeneralFormatter(4)))
        {
            props.setDecimalFormatter(f);
            // Every formatter must render the transparency in its own format.
            assertTrue(FDS.newRenderer(mod, props).renderString().contains("TRANSPARENCY=" + f.format(0.6)));
        }
    }
}
