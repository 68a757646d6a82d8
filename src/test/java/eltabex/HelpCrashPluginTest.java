/*
 * Drives the Help menu's update check and licence removal, the crash accelerator and the plug-in
 * toolbar buttons on one application built in start and shared by every test here. Dialogs are
 * seen in two ways: through ModelFilesTest's DIALOGS list, which the closer that buildApp installs
 * fills and dismisses, or through TestApp.answering for the one dialog a test must read itself.
 * Two script files are written into the plug-in folder before the window is built, so their
 * buttons exist on the toolbar. Only the licence removal test has an order, and it runs last
 * because it closes the main frame.
 */
package eltabex;

import static eltabex.ModelFilesTest.DIALOGS;
import static eltabex.ModelFilesTest.edt;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.*;

import javax.swing.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.gui.PyroCheckForUpdatesDlg;

// Update check and licence removal, crash handler and plug-ins, behind the licence check
@TestMethodOrder (MethodOrderer.OrderAnnotation.class)
class HelpCrashPluginTest {
   static EltaBex app;
   @TempDir static Path dir;
   // With the installDir property unset, File(null, "plugins") resolves against the working
   // directory instead.
   static final File PLUGINS = new File (System.getProperty ("installDir"), "plugins");

   @BeforeAll
   static void start() throws Exception {
      PLUGINS.mkdirs(); // before the toolbar is laid out
      // The working script reads the surface list and writes its size and the last surface's name
      // into a system property, which pluginButtonsOnScreenRunTheirScripts then compares.
      Files.writeString (new File (PLUGINS, "G1TestPlugin.js").toPath(), "var s = app.getMediator().getSurfaceMgr().flatten();\n"
         + "java.lang.System.setProperty('g1.plugin', s.size() + ':' + s.get(s.size() - 1).getName());\n");
      // Text that cannot parse, so clicking its button has to show a Plug-in Error dialog naming
      // this file.
      Files.writeString (new File (PLUGINS, "G1BrokenPlugin.js").toPath(), "this is ( not javascript\n");
      // buildApp also registers the dialog closer, so each dialog raised from here on is recorded
      // in DIALOGS and closed.
      app = ModelFilesTest.buildApp (false);
   }

   @AfterAll
   static void end() throws Exception {
      // stop takes off the closer and disposes the frame; by then the last test may already have
      // disposed it.
      ModelFilesTest.stop (app);
      // The files go first because File.delete does not remove a folder that still has entries.
      for (File f : PLUGINS.listFiles())
         f.delete();
      PLUGINS.delete();
   }

   /** @return what Help > Check for Updates shows when the update address answers with answer */
   String check (String answer) throws Exception {
      // The update address preference is pointed at a local file holding the answer, so the check
      // reads it through a file: URI.
      File f = dir.resolve ("latest.txt").toFile();
      Files.writeString (f.toPath(), answer + "\n");
      app.getPrefs().set (PyroCheckForUpdatesDlg.UPDATE_URL, f.toURI().toString());
      // A one-element array lets the listener lambda hand the label text back out.
      String[] shown = new String[1];
      // The dialog's first JLabel is taken as its message; disposing it in the listener lets the
      // menu click, run by invokeAndWait, return.
      TestApp.answering (d -> {
         shown[0] = TestApp.find (d, JLabel.class, new ArrayList<>()).get (0).getText();
         d.dispose();
      }, () -> TestApp.menu (app, "Help", "Check for Updates...").doClick());
      return shown[0];
   }

   @Test
   void updateCheckThroughHelpMenu() throws Exception {
      // The running version is 2019.1.0501, so a later number reports an update, the same number
      // reports up to date, and text with no version is shown as a failed connection.
      assertTrue (check ("2020.1.0101").startsWith ("A newer version of EltaBex is available: 2020.1.0101"));
      assertEquals ("EltaBex 2019.1.0501 is up to date.", check ("2019.1.0501"));
      assertEquals ("Unable to connect to the update server.", check ("no version here"));
      // Restores the default address so nothing later reads the temp file.
      app.getPrefs().set (PyroCheckForUpdatesDlg.UPDATE_URL, PyroCheckForUpdatesDlg.UPDATE_URL.defVal);
   }

   @Test
   void crashAcceleratorWritesReport() throws Exception {
      // Reports are looked for beside the preferences file: the eltabex.prefs property when set,
      // else the default path under the user's home.
      File prefsDir = new File (System.getProperty ("eltabex.prefs", System.getProperty ("user.home")
                                                    + "/.eltabex/EltaBex.properties")).getAbsoluteFile().getParentFile();
      // Reports left from earlier runs are noted so only the new one is counted.
      List<File> old = reports (prefsDir);
      DIALOGS.clear();
      JRootPane rp = app.getMainFrame().getRootPane();
      // The action is found the way the key press reaches it: the root pane's input map for
      // focused descendants gives the action key, and the action map gives the action.
      Action crash = rp.getActionMap().get (rp.getInputMap (JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                                                  .get (Accelerators.CRASH));
      // Queued with invokeLater so this thread does not wait on the action; the loop then polls up
      // to 50 times at 100 ms, about 5 s, until both a new report and a dialog appear.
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
      // The error dialog has to name the new report's path.
      assertTrue (DIALOGS.get (0).startsWith ("Unexpected Error") && DIALOGS.get (0).contains (reports.get (0).getPath()),
                  DIALOGS.toString());
   }

   static List<File> reports (File dir) {
      // listFiles gives null for a missing or unreadable folder, which becomes an empty list; the
      // ArrayList copy is mutable so the caller can use removeAll on it.
      File[] fs = dir.listFiles ((d, n) -> n.startsWith ("EltaBex_crash_"));
      return new ArrayList<> (List.of (fs == null ? new File[0] : fs));
   }

   @Test
   void pluginButtonsOnScreenRunTheirScripts() throws Exception {
      Container frame = app.getMainFrame().getContentPane();
      // The toolbar is the NORTH component of the content pane's BorderLayout, where TestApp.build
      // adds it.
      JToolBar tb = (JToolBar)((BorderLayout)frame.getLayout()).getLayoutComponent (BorderLayout.NORTH);
      Map<String, AbstractButton> buttons = new HashMap<>();
      for (AbstractButton b : TestApp.find (tb, AbstractButton.class, new ArrayList<>()))
         buttons.put (b.getText(), b);
      // Each plug-in button has to end within the toolbar's width, so it is not cut off at the
      // default window size.
      for (String name : List.of ("G1TestPlugin", "G1BrokenPlugin")) // at the default window size
         assertTrue (buttons.get (name).getX() + buttons.get (name).getWidth() <= tb.getWidth(), name);
      DIALOGS.clear();
      // The surface is added before the clicks so the working script's last surface is
      // plugin-read-me; both clicks run on the event thread in this order.
      edt (() -> {
         app.getMediator().getSurfaceMgr().add (new Surface ("plugin-read-me"));
         buttons.get ("G1TestPlugin").doClick();
         buttons.get ("G1BrokenPlugin").doClick();
      });
      // Counted after the scripts ran; the working script only reads the list, so this matches the
      // size it recorded.
      int n = app.getMediator().getSurfaceMgr().flatten().size();
      assertEquals (n + ":plugin-read-me", System.getProperty ("g1.plugin"));
      assertTrue (DIALOGS.stream().anyMatch (d -> d.startsWith ("Plug-in Error") && d.contains ("G1BrokenPlugin.js")),
                  DIALOGS.toString());
   }

   @Test
   @Order (Integer.MAX_VALUE) // last: it quits the application
   void removeLicenseDeletesTheFilesAndQuits() throws Exception {
      // A licence file in the temp folder, with the licence directory preference pointing there,
      // gives removal a file to delete.
      File lic = dir.resolve ("eltabex.lic").toFile();
      Files.writeString (lic.toPath(), "LICENSE theng eltabex\n");
      app.getPrefs().set (PyroPrefs.LicenseDirProp, dir.toString());
      EltaBexLM lm = EltaBexLM.getInstance(); // as showApp starts it
      // The manager is started from the same preferences and put into the application's private
      // d_licenseMgr field by reflection, so the menu action works on the manager started here.
      lm.startFromPrefs (app.getPrefs(), PyroPrefs.LicenseDirProp, PyroPrefs.LicenseServerProp);
      Field f = EltaBex.class.getDeclaredField ("d_licenseMgr");
      f.setAccessible (true);
      f.set (app, lm);
      // Saving first leaves nothing modified, so quitting raises no save prompt.
      edt (() -> assertTrue (app.doSave (dir.resolve ("saved.psm").toFile()))); // no save prompt on quit
      DIALOGS.clear();
      // OK answers the removal confirmation; the closer reads answer for each option dialog.
      ModelFilesTest.answer = JOptionPane.OK_OPTION;
      System.setSecurityManager (new SecurityManager() { // System.exit ends the program: here it throws
         // Every other permission check passes, so only exit is refused.
         @Override public void checkPermission (Permission p) { }
         @Override public void checkExit (int status) { throw new SecurityException ("exit " + status); }
      });
      try {
         edt (() -> TestApp.menu (app, "Help", "Remove License...").doClick());
      }
      finally {
         // Reset in finally even if the click fails, because the security manager is global to the
         // JVM and answer is shared with other test classes.
         System.setSecurityManager (null);
         ModelFilesTest.answer = JOptionPane.CLOSED_OPTION;
      }
      assertFalse (lic.exists());
      // Three dialogs are recorded; only the second, the removal message, and the third, the
      // closing notice, are checked by text.
      assertEquals (3, DIALOGS.size(), DIALOGS.toString());
      assertTrue (DIALOGS.get (1).startsWith ("Remove License: License successfully removed."), DIALOGS.toString());
      assertEquals ("EltaBex (Unlicensed): EltaBex is not Licensed and will close.", DIALOGS.get (2));
      // The frame was disposed on the way to the refused exit.
      assertFalse (app.getMainFrame().isDisplayable());
   }
}
