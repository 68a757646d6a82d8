/*
 * Handles an uncaught error by writing a plain-text report next to the preferences file, then
 * showing the user a message that either names the report or says it could not be written.
 * handleCrash calls writeReport first, so the message is built only once the file's path is known
 * or the write has failed. The dialog always runs on the Swing event thread: directly when already
 * there, otherwise queued with invokeLater.
 */
package eltabex;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.CrashCatcher;

// CrashHandler
// writes a crash report (version, system, stack trace) beside the preferences
// file and tells the user where it is
public class CrashHandler implements CrashCatcher.Handler {

   /**
    * Single shared handler; the private constructor keeps any other instance from being created in
    * this code.
    */
   public static final CrashHandler INSTANCE = new CrashHandler();

   private CrashHandler() {
   }

   public void handleCrash (String app, String version, Thread thread, Throwable t) {
      File report;
      // A failed write is not rethrown. Instead report stays null, and the message tells the user
      // that no report was written.
      try {
         report = writeReport (app, version, thread, t);
      }
      catch (IOException e) {
         e.printStackTrace();
         report = null;
      }
      String msg = String.format (Intl.intl ("%s has encountered an unexpected error (%s)."), app, t)
                   + "\n" + (report != null
                             ? Intl.intl ("A crash report was written to:") + "\n" + report.getAbsolutePath()
                             : Intl.intl ("The crash report could not be written."));
      System.err.println (msg);
      // With no application object, the dialog gets a null owner and is shown without a parent
      // frame.
      Runnable tell = () -> JOptionPane.showMessageDialog (
         EltaBex.getApp() == null ? null : EltaBex.getApp().getMainFrame(),
         msg, Intl.intl ("Unexpected Error"), JOptionPane.ERROR_MESSAGE);
      if (SwingUtilities.isEventDispatchThread())
         tell.run();
      else
         SwingUtilities.invokeLater (tell);
   }

   private static File writeReport (String app, String version, Thread thread, Throwable t)
                                                                       throws IOException {
      // The report folder follows the eltabex.prefs property when it is set, else .eltabex under
      // the home folder. For example, a prefs path of /tmp/p/EltaBex.properties puts the report in
      // /tmp/p.
      String prefs = System.getProperty ("eltabex.prefs",
         new File (System.getProperty ("user.home"), ".eltabex/EltaBex.properties").getPath());
      File dir = new File (prefs).getAbsoluteFile().getParentFile();
      Files.createDirectories (dir.toPath());
      Date now = new Date();
      // The millisecond timestamp in the name keeps two crashes in the same second from writing to
      // the same report file.
      File report = new File (dir, String.format ("%s_crash_%s.txt", app,
                                 new SimpleDateFormat ("yyyyMMdd_HHmmss_SSS").format (now)));
      // The whole text is built in memory and written in one call, so the file is created only
      // once the text is complete.
      StringWriter sw = new StringWriter();
      PrintWriter out = new PrintWriter (sw);
      out.printf ("%s crash report%n", app);
      out.printf ("Version: %s%n", version);
      out.printf ("Date: %s%n", now);
      out.printf ("Java: %s %s (%s)%n", System.getProperty ("java.version"),
                  System.getProperty ("java.vm.name"), System.getProperty ("java.home"));
      out.printf ("OS: %s %s %s%n", System.getProperty ("os.name"),
                  System.getProperty ("os.version"), System.getProperty ("os.arch"));
      out.printf ("Thread: %s%n%n", thread == null ? "?" : thread.getName());
      t.printStackTrace (out);
      out.flush();
      Files.writeString (report.toPath(), sw.toString());
      return report;
   }
}
