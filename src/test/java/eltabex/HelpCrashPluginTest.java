package eltabex;

import static eltabex.ModelFilesTest.DIALOGS;
import static eltabex.ModelFilesTest.edt;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import javax.swing.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.gui.PyroCheckForUpdatesDlg;

// J19 update check, J20 crash handler, J21 plug-ins, behind the licence check
class HelpCrashPluginTest {
   static EltaBex app;
   @TempDir static Path dir;

   @BeforeAll
   static void start() throws Exception {
      app = ModelFilesTest.buildApp (false);
   }

   @AfterAll
   static void end() throws Exception {
      ModelFilesTest.stop (app);
   }

   boolean[] check (String answer) throws Exception {
      File f = dir.resolve ("latest.txt").toFile();
      Files.writeString (f.toPath(), answer + "\n");
      app.getPrefs().set (PyroCheckForUpdatesDlg.UPDATE_URL, f.toURI().toString());
      boolean[] res = new boolean[2];
      edt (() -> {
         PyroCheckForUpdatesDlg dlg = new PyroCheckForUpdatesDlg (app.getMainFrame(), true);
         res[0] = dlg.isConnected();
         res[1] = dlg.isUpToDate();
         dlg.dispose();
      });
      return res;
   }

   @Test
   void updateCheckAgainstLocalFile() throws Exception {
      assertArrayEquals (new boolean[] { true, false }, check ("2020.1.0101"));
      assertArrayEquals (new boolean[] { true, true }, check ("2019.1.0501"));
      assertFalse (check ("no version here")[0]);
   }

   @Test
   void crashAcceleratorWritesReport() throws Exception {
      File prefsDir = new File (System.getProperty ("eltabex.prefs", System.getProperty ("user.home")
                                                    + "/.eltabex/EltaBex.properties")).getAbsoluteFile().getParentFile();
      List<File> old = reports (prefsDir);
      DIALOGS.clear();
      JRootPane rp = app.getMainFrame().getRootPane();
      Action crash = rp.getActionMap().get (rp.getInputMap (JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                                                  .get (Accelerators.CRASH));
      SwingUtilities.invokeLater (() -> crash.actionPerformed (new ActionEvent (rp, 0, "crash")));
      List<File> reports = List.of();
      for (int i = 0; i < 50 && (reports.isEmpty() || DIALOGS.isEmpty()); ++i) {
         Thread.sleep (100);
         reports = reports (prefsDir);
         reports.removeAll (old);
      }
      assertEquals (1, reports.size());
      String report = Files.readString (reports.get (0).toPath());
      assertTrue (report.contains ("Version: 2019.1.0501"), report);
      assertTrue (report.contains ("Crash requested by the user"), report);
      assertTrue (DIALOGS.get (0).startsWith ("Unexpected Error") && DIALOGS.get (0).contains (reports.get (0).getPath()),
                  DIALOGS.toString());
   }

   static List<File> reports (File dir) {
      File[] fs = dir.listFiles ((d, n) -> n.startsWith ("EltaBex_crash_"));
      return new ArrayList<> (List.of (fs == null ? new File[0] : fs));
   }

   @Test
   void pluginScriptReadsModel() throws Exception {
      File plugins = new File (app.getInstallDir(), "plugins");
      plugins.mkdirs();
      File ok = new File (plugins, "G1TestPlugin.js"), bad = new File (plugins, "G1BrokenPlugin.js");
      Files.writeString (ok.toPath(), "var s = app.getMediator().getSurfaceMgr().flatten();\n"
                                      + "java.lang.System.setProperty('g1.plugin', s.size() + ':' + s.get(s.size() - 1).getName());\n");
      Files.writeString (bad.toPath(), "this is ( not javascript\n");
      try {
         Method m = EltaBex.class.getDeclaredMethod ("getCustomActions"); // what updateToolbar adds
         m.setAccessible (true);
         edt (() -> {
            app.getMediator().getSurfaceMgr().add (new Surface ("plugin-read-me"));
            List<String> names = new ArrayList<>();
            for (Action a : (Collection<Action>)m.invoke (app)) {
               names.add ((String)a.getValue (Action.NAME));
               a.actionPerformed (new ActionEvent (app.getMainFrame(), 0, "run"));
            }
            assertTrue (names.containsAll (List.of ("G1TestPlugin", "G1BrokenPlugin")), names.toString());
         });
         int n = app.getMediator().getSurfaceMgr().flatten().size();
         assertEquals (n + ":plugin-read-me", System.getProperty ("g1.plugin"));
         assertTrue (DIALOGS.stream().anyMatch (d -> d.startsWith ("Plug-in Error") && d.contains ("G1BrokenPlugin.js")),
                     DIALOGS.toString());
      }
      finally {
         ok.delete();
         bad.delete();
         plugins.delete(); // only if it is empty
      }
   }
}
