package eltabex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import eltabex.io.EltaBexObjectOutputStream;

import thunderheadeng.gui.ModelBackup;

// PSMBackupHandler
// writes the current model to a backup (autosave) file as File > Save does
public class PSMBackupHandler implements ModelBackup.Handler {

   public void writeBackup (File file) throws IOException {
      EltaBex app = EltaBex.getApp();
      try (ObjectOutputStream oos = new EltaBexObjectOutputStream (
              new BufferedOutputStream (new FileOutputStream (file)))) {
         app.writeModel (app.getMediator(), oos);
      }
   }
}
