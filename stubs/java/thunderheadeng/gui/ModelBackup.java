// Stand-in for the maker's thunderheadeng.gui class ModelBackup: autosaves the modified model every period through
// its handler (beside the model file, or in the temp folder when untitled) and copies a model file to a backup
// when it is opened.
package thunderheadeng.gui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.Timer;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

public class ModelBackup {
    public interface Handler {
        void writeBackup(File f) throws IOException;
    }

    public static final UnitDouble DEF_AUTOSAVE_PERIOD = new UnitDouble(10.0, NonSI.MINUTE);

    private final String d_app, d_ext;
    private final Handler d_handler;
    private final Timer d_timer;
    private String d_filename;
    private boolean d_autosave, d_backup, d_modified;

    public ModelBackup(String app, String ext, Handler handler) {
        d_app = app;
        d_ext = ext;
        d_handler = handler;
        d_timer = new Timer(periodMs(DEF_AUTOSAVE_PERIOD), e -> autosave());
    }

    private static int periodMs(UnitDouble period) {
        return (int) Math.max(1000, Math.min(Integer.MAX_VALUE, period.getValue(SI.SECOND) * 1000.0));
    }

    public void setFilename(String fn) { d_filename = fn; }

    public void setModified(boolean modified) { d_modified = modified; }

    public void setBackupEnabled(boolean enabled) { d_backup = enabled; }

    public void setAutosaveEnabled(boolean enabled) {
        d_autosave = enabled;
        if (enabled && !d_timer.isRunning())
            d_timer.start();
        else if (!enabled)
            d_timer.stop();
    }

    public void setAutosavePeriod(UnitDouble period) {
        int ms = periodMs(period);
        if (ms != d_timer.getDelay()) {
            d_timer.setDelay(ms);
            d_timer.setInitialDelay(ms);
            if (d_timer.isRunning())
                d_timer.restart();
        }
    }

    /** @return the file autosaves go to: name_autosave.ext beside the model, or in the temp folder if untitled. */
    private File getAutosaveFile() {
        if (d_filename == null)
            return new File(System.getProperty("java.io.tmpdir"), d_app + "_untitled_autosave." + d_ext);
        return sibling(new File(d_filename), "_autosave");
    }

    private File sibling(File f, String suffix) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        return new File(f.getAbsoluteFile().getParentFile(), (dot > 0 ? n.substring(0, dot) : n) + suffix + "." + d_ext);
    }

    private void autosave() {
        if (!d_autosave || !d_modified)
            return;
        File f = getAutosaveFile();
        try {
            d_handler.writeBackup(f);
            d_modified = false;
            System.out.println("Autosaved to " + f);
        } catch (IOException e) {
            System.err.println("Autosave to " + f + " failed: " + e);
        }
    }

    /** Copies modelFile to name_backup.ext beside it when backup on open is enabled. */
    public void backupOnOpen(File modelFile) {
        if (!d_backup || !modelFile.isFile())
            return;
        File b = sibling(modelFile, "_backup");
        try {
            Files.copy(modelFile.toPath(), b.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("Backup of " + modelFile + " failed: " + e);
        }
    }
}
