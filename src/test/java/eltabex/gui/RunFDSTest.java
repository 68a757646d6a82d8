/*
 * End-to-end tests of the FDS run actions, all sharing one application built before the first
 * test. model() writes a two-mesh input, imports it through the task manager and saves the project
 * into a temporary folder. run() then fires an action on the event thread and polls the window
 * list for the newly shown FDSRunMonitor. Assertions read the monitor's private text area,
 * progress label and Stop button by reflection, and use await() because output arrives
 * asynchronously. The mpi test instead builds monitors by hand and captures System.out to check
 * the command lines they launch.
 */
package eltabex.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.TestApp;
import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.SimParams;
import eltabex.gui.actions.Actions;
import eltabex.io.ImportFDSFile;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiDialog;

/** Runs FDS through FDSRunMonitor against the stand-ins of the install folder, behind the licence check. */
class RunFDSTest {

    /**
     * Shared across tests; every test calls model() first, which imports into this application's
     * single mediator.
     */
    static EltaBex app;

    @BeforeAll
    static void startApp() throws Exception {
        app = TestApp.build();
    }

    /** Imports a two-mesh model with T_END=5 and saves it as model.psm in dir. */
    static PyroMod model(Path dir) throws Exception {
        Path fds = dir.resolve("in.fds");
        // CHID 'case1', not the input's file name, decides the output names, so tests look for
        // case1.fds and case1.smv in dir. T_END=5.0 and the two meshes reappear later as the "5.0s
        // / 5.0s" label and "NMESHES: 2".
        Files.writeString(fds, "&HEAD CHID='case1', TITLE='Run test' /\n&TIME T_END=5.0 /\n"
                + "&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /\n&MESH IJK=10,10,10, XB=1,2,0,1,0,1 /\n&TAIL /\n");
        PyroMod mod = app.getMediator();
        // invokeAndWait rethrows a failed assertion inside the lambda wrapped in an
        // InvocationTargetException, so the test still fails.
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(mod.getTaskManager().exec(new ImportFDSFile(app, mod, fds.toString()), "Import", 1));
            assertTrue(app.doSave(dir.resolve("model.psm").toFile()));
        });
        return mod;
    }

    /**
     * Field names resolve only at run time, so a renamed field in FDSRunMonitor shows up here as
     * NoSuchFieldException, not as a compile error.
     */
    static Object get(Object o, String field) throws Exception {
        Field f = FDSRunMonitor.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }

    static String text(FDSRunMonitor m) throws Exception {
        return ((JTextArea) get(m, "d_textArea")).getText();
    }

    static void await(BooleanSupplier cond, String what) throws Exception {
        // Polls every 100 ms at most 300 times, about 30 seconds, then checks once more so a
        // timeout fails with the message naming what was awaited.
        for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(cond.getAsBoolean(), what);
    }

    /** Runs the action and returns the run monitor it opens. */
    static FDSRunMonitor run(javax.swing.Action action) throws Exception {
        // Windows open before the action are excluded, so a monitor left visible by an earlier run
        // is not taken for the new one.
        java.util.List<Window> before = java.util.List.of(Window.getWindows());
        SwingUtilities.invokeAndWait(() -> action.actionPerformed(null));
        FDSRunMonitor[] found = new FDSRunMonitor[1];
        await(() -> {
            // If several new monitors are visible, the last one in getWindows order is kept.
            for (Window w : Window.getWindows())
                if (w instanceof FDSRunMonitor && !before.contains(w) && w.isVisible()) found[0] = (FDSRunMonitor) w;
            return found[0] != null;
        }, "a run monitor opens");
        return found[0];
    }

    static boolean contains(FDSRunMonitor m, String s) {
        // Reflection errors become false because await's BooleanSupplier cannot throw checked
        // exceptions.
        try {
            return text(m).contains(s);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void serialRunEndToEnd(@TempDir Path dir) throws Exception {
        PyroMod mod = model(dir);
        // Only this test turns the results viewer on, which is why only it waits for the viewer's
        // "TIMES: " and "Loading results" lines.
        PyroPrefs.set(PyroPrefs.PREF_RUNSV, true, false);
        FDSRunMonitor mon = run(Actions.getRunFDSAction());
        await(() -> FDSRunMonitor.isFDSRunning(), "FDS runs");
        await(() -> contains(mon, "TIMES: "), "the results viewer loads the run's .smv");
        String out = text(mon);
        assertTrue(out.contains("STOP: FDS completed successfully"), out);
        assertEquals("5.0s / 5.0s", ((JLabel) get(mon, "d_ammtProgLbl")).getText());
        assertFalse(FDSRunMonitor.isFDSRunning());
        File smv = dir.resolve("case1.smv").toFile();
        assertTrue(Files.readString(smv.toPath()).contains("case1"));
        assertTrue(out.contains("Loading results: " + smv.getPath()), out);
        assertTrue(out.contains("NMESHES: 2"), out);
        assertEquals(eltabex.domain.FDSRun.Mode.SERIAL, mod.getLastFDSRun().mode);
        // results again: the running viewer is told to refresh instead of a second one starting
        SwingUtilities.invokeAndWait(() -> Actions.RUN_RESULTS_ACTION.actionPerformed(null));
        await(() -> contains(mon, "Refresh requested"), "the viewer refreshes");
    }

    @Test
    void monitorShowsAllOutputToTheEnd(@TempDir Path dir) throws Exception {
        model(dir);
        PyroPrefs.set(PyroPrefs.PREF_RUNSV, false, false);
        Path fds = dir.resolve("loud.exe");
        // A bash script under the executable's name prints 4000 numbered lines between a Time line
        // and the success line, so any dropped or cut output fails the count below.
        Files.writeString(fds, "#!/bin/bash\necho Time\nseq -f 'line %g' 4000\necho 'STOP: FDS completed successfully'\n");
        fds.toFile().setExecutable(true);
        // The FDS location is a global preference, so it is restored in finally for the tests that
        // follow.
        String old = PyroPrefs.getFDSLocation();
        PyroPrefs.setFDSLoc(PyroPrefs.FDS_SINGLE, fds.toString());
        try {
            FDSRunMonitor mon = run(Actions.getRunFDSAction());
            await(() -> contains(mon, "STOP: FDS completed successfully"), "the monitor reads FDS's output to its end");
            assertEquals(4000, Pattern.compile("^line \\d+$", Pattern.MULTILINE).matcher(text(mon)).results().count());
        } finally {
            PyroPrefs.setFDSLoc(PyroPrefs.FDS_SINGLE, old);
        }
    }

    @Test
    void stopFileEndsTheRun(@TempDir Path dir) throws Exception {
        PyroMod mod = model(dir);
        // End time raised to 100 s so FDS is still running when Stop is pressed.
        SwingUtilities.invokeAndWait(() -> mod.getSimParams().getTime().setStopTime(new thunderheadeng.units.UnitDouble(100, org.jscience.physics.units.SI.SECOND)));
        PyroPrefs.set(PyroPrefs.PREF_RUNSV, false, false);
        FDSRunMonitor mon = run(Actions.getRunFDSAction());
        // Stopping only after time step 2 shows makes sure FDS has really started advancing.
        await(() -> contains(mon, "Time Step: 2,"), "FDS advances");
        stop(mon);
        assertFalse(text(mon).contains("completed successfully"));
        // Resume FDS: the run restarts from the checkpoint
        FDSRunMonitor resumed = run(Actions.getResumeFDSAction());
        await(() -> contains(resumed, "Restarting from the checkpoint of case1"), "FDS restarts");
        stop(resumed);
        // Preview Results: the run ends where it begins
        FDSRunMonitor preview = run(Actions.getResultsPreviewAction());
        // Preview rewrites case1.fds; this captures T_BEGIN and T_END as written and requires the
        // same text for both.
        Matcher t = Pattern.compile("T_BEGIN= *([^, ]+), T_END= *([^, /]+)").matcher(Files.readString(dir.resolve("case1.fds")));
        assertTrue(t.find());
        assertEquals(t.group(1), t.group(2));
        // The resume run before it must not leave a RESTART setting in the preview's input.
        assertFalse(Files.readString(dir.resolve("case1.fds")).contains("RESTART"));
        stop(preview);
    }

    /**
     * Waits for Stop to become enabled, clicks it on the event thread, then waits for FDS to
     * report that the user stopped it.
     */
    static void stop(FDSRunMonitor mon) throws Exception {
        JButton stop = (JButton) get(mon, "d_stop");
        await(stop::isEnabled, "Stop is enabled once FDS runs");
        SwingUtilities.invokeAndWait(stop::doClick);
        await(() -> contains(mon, "STOP: FDS stopped by user"), "FDS stops on the stop file");
    }

    @Test
    void simulationParametersAndOpenMpReachTheRun(@TempDir Path dir) throws Exception {
        model(dir);
        PyroPrefs.set(PyroPrefs.PREF_RUNSV, false, false);
        TestApp.answering(d -> {
            var fields = TestApp.find(d, ValueField.class, new ArrayList<>());
            // The first two value fields come back below as begin time 1 s ("Simulation Time: 1.10
            // s") and end time 3 s (the label ending "/ 3.0s").
            fields.get(0).setText("1");
            fields.get(1).setText("3");
            ((guiDialog) d).getButton(guiDialog.OK).doClick();
        }, () -> TestApp.menu(app, "Analysis", "Simulation Parameters...").doClick());
        TestApp.answering(d -> {
            // Selecting the first button and entering 2 in the first text field is expected to
            // show up as "Number of OpenMP Threads: 2".
            TestApp.find(d, AbstractButton.class, new ArrayList<>()).get(0).setSelected(true);
            TestApp.find(d, JTextField.class, new ArrayList<>()).get(0).setText("2");
            ((guiDialog) d).getButton(guiDialog.OK).doClick();
        }, () -> TestApp.menu(app, "Analysis", "OpenMP Settings...").doClick());
        FDSRunMonitor mon = run(Actions.getRunFDSAction());
        await(() -> contains(mon, "Simulation Time: 1.10 s"), "FDS runs from T_BEGIN");
        assertTrue(text(mon).contains("Number of OpenMP Threads: 2"), text(mon));
        assertTrue(((JLabel) get(mon, "d_ammtProgLbl")).getText().endsWith("/ 3.0s"));
        stop(mon);
    }

    @Test
    void mpiAndClusterCommandLines(@TempDir Path dir) throws Exception {
        PyroMod mod = model(dir);
        PyroPrefs.set(PyroPrefs.PREF_RUNSV, false, false);
        SimParams.OpenMp omp = mod.getSimParams().getOpenMp();
        // Set on the model directly instead of through the dialog, then written to case1.fds
        // before the monitors are built by hand.
        omp.setOmpNumThreadsMPIFlag(true);
        omp.setOmpNumThreadsMPI("3");
        String fdsFile = dir.resolve("case1.fds").toString();
        SwingUtilities.invokeAndWait(() -> app.writeFDSFile(new File(fdsFile), true));
        PrintStream old = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The launched command lines are read from System.out, so it goes to a buffer and is
        // restored in finally even when an assertion fails.
        System.setOut(new PrintStream(log, true));
        try {
            FDSRunMonitor mpi = new FDSRunMonitor("mpi", fdsFile);
            mpi.startFDSmpi(2, omp);
            // Checked right after the call with no await, so the output is expected to be in the
            // monitor by the time startFDSmpi returns.
            assertTrue(text(mpi).contains("Number of MPI Processes:  2"), text(mpi));
            assertTrue(text(mpi).contains("OpenMP Threads: 3"), text(mpi));
            // LinkedHashMap keeps nodeA before nodeB, the order the expected cluster command line
            // lists them in.
            Map<String, Integer> hosts = new LinkedHashMap<>();
            hosts.put("nodeA", 1);
            hosts.put("nodeB", 1);
            FDSRunMonitor cl = new FDSRunMonitor("cluster", fdsFile);
            cl.startClusterFDS(hosts, 2, new File(PyroPrefs.getFDSLocation()), omp);
            assertTrue(text(cl).contains("STOP: FDS completed successfully"), text(cl));
        } finally {
            System.setOut(old);
        }
        String cmds = log.toString();
        assertTrue(cmds.contains("runfds.exe " + PyroPrefs.getMPIExecLocation() + " -n 2 -localonly " + PyroPrefs.getFDSLocation() + " " + fdsFile), cmds);
        // Each host gets its own "-host name -n count fds.exe case1.fds" segment, the segments
        // joined by " : ". OMP_NUM_THREADS 3 from the OpenMp settings is passed through -genv.
        assertTrue(cmds.contains("mpiexec.exe -genvnone -gwdir ") && cmds.contains(" -genv OMP_NUM_THREADS 3 -host nodeA -n 1 fds.exe case1.fds : -host nodeB -n 1 fds.exe case1.fds"), cmds);
    }
}
