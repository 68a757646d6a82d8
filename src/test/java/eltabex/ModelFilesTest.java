/*
 * Covers new, save, open, autosave, backup on open and write protection on one application built
 * with buildApp(true), driving the same actions and tasks the menus use. No dialog waits for a
 * person: CLOSER records each dialog's title and message in DIALOGS and closes it, answering
 * option panes with the shared answer value that tests set before a prompting step and reset
 * after. Most steps run through edt, which runs them on the event thread and rethrows their
 * exception on the test thread. Other test classes reuse buildApp, stop, edt, DIALOGS and answer.
 */
package eltabex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.gui.actions.Actions;
import eltabex.io.ImportFDSFile;
import eltabex.io.fds.FDS;
import eltabex.mv.ModelView;

// New, save, open, autosave and protect behind the licence check: the window is built as showApp builds it
class ModelFilesTest {
   /**
    * Copy-on-write because it is filled on the event thread while the test thread reads and clears
    * it.
    */
   static final List<String> DIALOGS = new CopyOnWriteArrayList<>(); // "title: text" of each dialog shown (and closed)
   /**
    * volatile because the test thread writes it and the closer reads it on the event thread.
    */
   static volatile int answer = JOptionPane.CLOSED_OPTION; // what option dialogs are answered
   /**
    * One record of each kind the round trip checks: head, time, mesh, surface, reaction, hole, a
    * four-faced GEOM and a plain OBST.
    */
   static final String FDS_TEXT = "&HEAD CHID='all', TITLE='All kinds' /\n&TIME T_BEGIN=0.0, T_END=20.0 /\n"
      + "&MESH ID='m1', IJK=10,10,10, XB=0,1,0,1,0,1 /\n&SURF ID='burner', HRRPUA=500 /\n&REAC FUEL='PROPANE' /\n"
      + "&HOLE XB=0.2,0.4,0.2,0.4,0,1 /\n&GEOM ID='g', SURF_ID='burner', VERTS=0,0,0, 1,0,0, 0,1,0, 0,0,1, "
      + "FACES=1,3,2,1, 1,2,4,1, 2,3,4,1, 3,1,4,1 /\n&OBST XB=0,0.5,0,0.5,0,0.5 /\n";
   static EltaBex app;
   static PyroMod mod;
   @TempDir static Path dir;

   /**
    * A Runnable that may throw checked exceptions, so step bodies can do IO and reflection
    * directly.
    */
   interface Step { void run() throws Exception; }

   /**
    * invokeAndWait wraps whatever escapes the Runnable in InvocationTargetException; catching the
    * Exception inside and rethrowing it here keeps its own type. A failed assertion is an Error,
    * so it passes the catch and still fails the test, only wrapped.
    */
   static void edt (Step s) throws Exception {
      Exception[] err = new Exception[1];
      SwingUtilities.invokeAndWait (() -> {
         try { s.run(); } catch (Exception e) { err[0] = e; }
      });
      if (err[0] != null) throw err[0];
   }

   // closes each dialog that shows, answering option dialogs with answer
   static final AWTEventListener CLOSER = e -> {
      // Only dialogs, and only on opening; the main frame and other windows are ignored.
      if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog) {
         JDialog d = (JDialog)e.getSource();
         // An option dialog holds its JOptionPane as the first content component; any other dialog
         // is recorded with an empty message.
         Component c = d.getContentPane().getComponent (0);
         DIALOGS.add (d.getTitle() + ": " + (c instanceof JOptionPane ? ((JOptionPane)c).getMessage() : ""));
         // Answering and disposing are queued so the dialog finishes opening first; setting the
         // value before dispose makes the modal call that showed it return that option.
         SwingUtilities.invokeLater (() -> {
            if (c instanceof JOptionPane)
               ((JOptionPane)c).setValue (answer);
            d.dispose();
         });
      }
   };

   static EltaBex buildApp (boolean autosave) throws Exception {
      // Added before the window is built, so dialogs raised while building are closed too; stop
      // removes it.
      Toolkit.getDefaultToolkit().addAWTEventListener (CLOSER, AWTEvent.WINDOW_EVENT_MASK);
      return TestApp.build (autosave);
   }

   @BeforeAll
   static void start() throws Exception {
      app = buildApp (true); // a new one: Actions and EltaBex.getApp() work on the newest
      mod = app.getMediator();
   }

   @AfterAll
   static void end() throws Exception {
      stop (app);
   }

   static void stop (EltaBex app) throws Exception {
      // Taking the closer off first means the next test class starts without it, then the frame is
      // disposed on the event thread.
      Toolkit.getDefaultToolkit().removeAWTEventListener (CLOSER);
      edt (() -> app.getMainFrame().dispose());
   }

   static String fds() throws Exception {
      // The whole model rendered as record text with the application's render properties, so two
      // renderings compare the complete model at once.
      return FDS.newRenderer (mod, app.getFDSRenderProps()).renderString();
   }

   /**
    * The task runs through the model's task manager, and the result is the task's own success flag
    * rather than exec's return value.
    */
   static boolean open (File f) {
      OpenModelTask t = new OpenModelTask (app, mod, f.getPath());
      mod.getTaskManager().exec (t, "Open Model", 14);
      return t.success();
   }

   /**
    * answer is set to promptAnswer only for the New action's save prompt, then reset so later
    * dialogs close with no choice.
    */
   static void newModel (int promptAnswer) throws Exception {
      answer = promptAnswer;
      edt (() -> ((javax.swing.Action)app.getNewAction()).actionPerformed (null));
      answer = JOptionPane.CLOSED_OPTION;
   }

   @Test
   void saveOpenRoundTrip() throws Exception {
      File f = dir.resolve ("all.psm").toFile();
      // The import is followed by setting protection and four view settings away from their
      // defaults, so the saved file has to carry each of them.
      edt (() -> {
         assertTrue (mod.getTaskManager().exec (new ImportFDSFile (app, mod, "all", FDS_TEXT), "Import", 2));
         mod.setWriteProtected (true);
         ModelView mv = app.get3DView();
         mv.setSketchGridSpacing (0.25);
         mv.getShowBGImagesAction().setSelected (false);
         mv.setActiveSnapper (2);
         mv.getClipFilterActions().get (1).setSelected (false);
         assertTrue (app.doSave (f));
      });
      // Rendered after saving, as the reference the reopened model must match.
      String saved = fds();
      // NO declines saving the changes, so New clears the model.
      newModel (JOptionPane.NO_OPTION);
      edt (() -> {
         // A new model has no meshes or surfaces, no protection, an Untitled title and grid
         // spacing 1.0, so each value asserted after opening has to come from the file.
         assertTrue (mod.getGridManager().flatten().isEmpty() && mod.getSurfaceMgr().flatten().isEmpty());
         assertFalse (mod.isWriteProtected());
         assertTrue (app.getMainFrame().getTitle().endsWith (" - Untitled"));
         assertEquals (1.0, app.get3DView().getSketchGridSpacing());
         assertTrue (open (f));
         assertEquals (saved, fds());
         assertEquals (List.of ("m1"), mod.getGridManager().flatten().stream().map (g -> g.getName()).toList());
         assertEquals (1, mod.getReactions().flatten().size());
         assertEquals (2, mod.getObstructions().flatten().size()); // the hole and the GEOM
         // The plain OBST record is not turned into an object; its text is kept among the
         // additional records.
         assertTrue (mod.getAdditionalRecords().stream().anyMatch (r -> r.startsWith ("&OBST")));
         assertTrue (mod.isWriteProtected());
         ModelView mv = app.get3DView();
         assertEquals (0.25, mv.getSketchGridSpacing());
         assertFalse (mv.getShowBGImagesAction().isSelected());
         assertEquals (2, mv.getCurrentSnapper());
         assertFalse (mv.getClipFilterActions().get (1).isSelected());
         // The title carries the full path and a write-protected suffix.
         assertEquals ("EltaBex x64 Edition - " + f.getAbsolutePath() + " (write-protected)", app.getMainFrame().getTitle());
         // Opening puts the file first in the recent-files menu.
         assertTrue (app.getMRUMenu().getItem (0).getText().endsWith (f.getAbsolutePath()));
         // Cleared again because the other tests share this model.
         mod.setWriteProtected (false);
      });
   }

   @Test
   void titleFollowsChangesAndProtect() throws Exception {
      File f = dir.resolve ("title.psm").toFile();
      newModel (JOptionPane.NO_OPTION);
      edt (() -> {
         String base = "EltaBex x64 Edition - ";
         assertTrue (app.doSave (f));
         assertEquals (base + f.getAbsolutePath(), app.getMainFrame().getTitle());
         mod.getSurfaceMgr().add (new Surface ("s1"));
         // An unsaved edit puts an asterisk before the path, and saving to the same file takes it
         // away.
         assertEquals (base + "*" + f.getAbsolutePath(), app.getMainFrame().getTitle());
         assertTrue (app.doSave (false));
         assertEquals (base + f.getAbsolutePath(), app.getMainFrame().getTitle());
         // answer stays OK for both protect calls, so the first sets protection and the second
         // clears it.
         answer = JOptionPane.OK_OPTION;
         Actions.getProtectAction().actionPerformed (null);
         assertTrue (app.getMainFrame().getTitle().endsWith (" (write-protected)"), app.getMainFrame().getTitle());
         Actions.getProtectAction().actionPerformed (null);
         answer = JOptionPane.CLOSED_OPTION;
         assertFalse (mod.isWriteProtected());
         // An unsaved edit, so the New below has to ask about saving.
         mod.getSurfaceMgr().add (new Surface ("s2"));
         DIALOGS.clear();
      });
      newModel (JOptionPane.CANCEL_OPTION); // the save prompt shows and is cancelled: nothing happens
      assertTrue (DIALOGS.get (0).startsWith ("File Modified"), DIALOGS.toString());
      // Both surfaces are still there, so the cancelled New left the model as it was.
      edt (() -> assertEquals (2, mod.getSurfaceMgr().flatten().size()));
      // Saved so a later New in another test does not prompt.
      edt (() -> app.doSave (false));
   }

   @Test
   void autosaveAndBackupOnOpen() throws Exception {
      File f = dir.resolve ("auto.psm").toFile();
      File autosave = dir.resolve ("auto_autosave.psm").toFile(), backup = dir.resolve ("auto_backup.psm").toFile();
      newModel (JOptionPane.NO_OPTION);
      edt (() -> {
         EltaBex.setPref (PyroPrefs.PREF_USEAUTOSAVE, true, false);
         EltaBex.setPref (PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN, true, false);
         // A sixtieth of a minute is one second, so an autosave falls due well within the 2.5 s
         // wait below.
         EltaBex.setPref (PyroPrefs.PREF_AUTOSAVE_INTERVAL, 1.0 / 60, false); // minutes
         assertTrue (app.doSave (f));
      });
      try {
         Thread.sleep (2500);
         assertFalse (autosave.exists(), "an unmodified model is not autosaved");
         // This edit makes the model modified; the loop then waits up to 50 × 100 ms, about 5 s,
         // for the autosave file.
         edt (() -> mod.getSurfaceMgr().add (new Surface ("autosaved")));
         for (int i = 0; i < 50 && ! autosave.exists(); ++i)
            Thread.sleep (100);
         edt (() -> { }); // the autosave (on the event thread) is written
         // The autosave is read into a separate model so the app's model is untouched; the result
         // of readModel is run to finish loading.
         PyroMod copy = new PyroMod (false);
         try (ObjectInputStream in = new ObjectInputStream (new FileInputStream (autosave))) {
            copy.readModel (in).run();
         }
         assertEquals ("autosaved", copy.getSurfaceMgr().flatten().get (0).getName());
         // Opening the saved file with backup on open set writes the backup, which must equal the
         // file byte for byte.
         edt (() -> assertTrue (open (f)));
         assertArrayEquals (Files.readAllBytes (f.toPath()), Files.readAllBytes (backup.toPath()));
      }
      finally {
         edt (() -> EltaBex.setPref (PyroPrefs.PREF_USEAUTOSAVE, false, false)); // the timer stops
      }
   }

   @Test
   void badFilesLeaveModelAsItWas() throws Exception {
      File bad = dir.resolve ("bad.psm").toFile(), damaged = dir.resolve ("first.psm").toFile();
      // Record text, not a saved model at all.
      Files.writeString (bad.toPath(), "&HEAD CHID='not a model' /\n");
      edt (() -> {
         mod.getSurfaceMgr().add (new Surface ("first"));
         // first.psm holds only the first surface; other.psm, saved after kept is added, becomes
         // the current file whose title and content a failed open must keep.
         assertTrue (app.doSave (damaged));
         mod.getSurfaceMgr().add (new Surface ("kept"));
         assertTrue (app.doSave (dir.resolve ("other.psm").toFile()));
      });
      byte[] data = Files.readAllBytes (damaged.toPath()); // the view settings at its end are cut off
      // Cutting the last 60 bytes leaves a file that starts right but ends early.
      Files.write (damaged.toPath(), java.util.Arrays.copyOf (data, data.length - 60));
      for (File f : List.of (bad, damaged)) {
         edt (() -> {
            // The rendering and title before each open are the baseline the failed open has to
            // leave unchanged.
            String title = app.getMainFrame().getTitle(), before = fds();
            DIALOGS.clear();
            assertFalse (open (f));
            assertEquals (before, fds());
            assertEquals (title, app.getMainFrame().getTitle());
         });
         // Checked after edt returns, because the closer records the dialog while the open runs on
         // the event thread.
         assertTrue (DIALOGS.get (0).startsWith ("File Error"), DIALOGS.toString());
      }
   }
}
