/*
 * Reads a model file in the order the writer laid it out: the model through the mediator, then the
 * grid spacing, background image flag, snapper index and display filter. The model is applied only
 * after every field has been read, so a truncated or corrupt file fails before the view is
 * changed. Any failure shows an error dialog and returns false. On success, the file name, the
 * recent-file list and the model events are updated.
 */
package eltabex;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import javax.swing.JOptionPane;

import eltabex.mv.ModelView;
import eltabex.mv.displays.DisplayFilter;

import thunderheadeng.util.Task;

// OpenModelTask
// opens an EltaBex model file (.psm) as EltaBex.writeModel wrote it: the model,
// then the sketch grid spacing, background image flag, active snapper and filter
public class OpenModelTask extends Task {

   private final EltaBex d_app;
   private final PyroMod d_mediator;
   private final String  d_filename;

   public OpenModelTask (EltaBex app, PyroMod mod, String filename) {
      d_app = app;
      d_mediator = mod;
      d_filename = filename;
   }

   protected boolean execute() {
      File file = new File (d_filename).getAbsoluteFile();
      ModelView mv = d_app.get3DView();
      try (ObjectInputStream in = new ObjectInputStream (
              new BufferedInputStream (new FileInputStream (file)))) {
         // The backup is taken before reading and inside the try, so a failing backup also aborts
         // the open.
         d_app.getBackup().backupOnOpen (file);
         Runnable load = d_mediator.readModel (in);
         double spacing = in.readDouble();
         boolean showBGImages = in.readBoolean();
         int snapper = in.readInt();
         DisplayFilter filter = (DisplayFilter)in.readObject();
         load.run(); // only once the whole file is read
         mv.setSketchGridSpacing (spacing);
         mv.getShowBGImagesAction().setSelected (showBGImages);
         mv.setActiveSnapper (snapper);
         mv.setFilterProps (filter);
      }
      catch (Exception e) {
         e.printStackTrace();
         JOptionPane.showMessageDialog (d_app.getMainFrame(),
            Intl.intl ("Unable to open the EltaBex model file") + ":\n" + file + "\n\n" + e.getMessage(),
            Intl.intl ("File Error"), JOptionPane.ERROR_MESSAGE);
         return false;
      }
      d_app.setFilename (file.getPath(), false);
      d_app.getMRUMenu().usedFile (file.getPath());
      d_mediator.getEvents().changed (d_mediator, PyroMod.EVT_MODEL_CHANGED,
                                      PyroMod.EVT_FILENAME_CHANGED);
      return true;
   }
}
