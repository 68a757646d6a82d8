// Stand-in for the maker's thunderheadeng.io class FilenameManager: the open/save file choosers of the
// application (one shared chooser keeping the last folder), filtered by extension/description pairs.
package thunderheadeng.io;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import thunderheadeng.gui.guiFileChooser;

public class FilenameManager {
    private final guiFileChooser d_chooser = new guiFileChooser();

    public FilenameManager() {}

    public FilenameManager(File workingDir) {
        if (workingDir != null) d_chooser.setCurrentDirectory(workingDir);
    }

    public guiFileChooser getFileChooser() { return d_chooser; }

    /** @return the shared chooser filtered by the ext/description pairs (first pair selected). */
    public guiFileChooser getFileChooser(String... extDesc) {
        d_chooser.resetChoosableFileFilters();
        d_chooser.setSelectedFile(null);
        d_chooser.setDialogTitle(null);
        FileNameExtensionFilter first = null;
        for (int i = 0; i + 1 < extDesc.length; i += 2) {
            FileNameExtensionFilter f = new FileNameExtensionFilter(
                    extDesc[i + 1] + " (*." + extDesc[i].toLowerCase() + ")", extDesc[i]);
            d_chooser.addChoosableFileFilter(f);
            if (first == null) first = f;
        }
        if (first != null) d_chooser.setFileFilter(first);
        return d_chooser;
    }

    public File getOpenFile(Component parent, String... extDesc) { return getOpenFile(parent, (File) null, extDesc); }

    public File getOpenFile(Component parent, File initial, String... extDesc) {
        guiFileChooser fc = getFileChooser(extDesc);
        if (initial != null) fc.setSelectedFile(initial);
        if (fc.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
        return fc.getSelectedFile();
    }

    public File getSaveFile(Component parent, String... extDesc) { return getSaveFile(parent, (String) null, (File) null, extDesc); }

    public File getSaveFile(Component parent, File suggested, String... extDesc) {
        return getSaveFile(parent, (String) null, suggested, extDesc);
    }

    /**
     * Asks for a file to write; the extension of the chosen filter is added when the name has none, and
     * replacing an existing file is confirmed.
     */
    public File getSaveFile(Component parent, String title, File suggested, String... extDesc) {
        guiFileChooser fc = getFileChooser(extDesc);
        if (title != null) fc.setDialogTitle(title);
        if (suggested != null) fc.setSelectedFile(suggested.getParentFile() != null ? suggested
                : new File(fc.getCurrentDirectory(), suggested.getName()));
        while (fc.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
            File f = fc.getSelectedFile();
            if (f == null) return null;
            if (fc.getFileFilter() instanceof FileNameExtensionFilter ff && !f.getName().contains("."))
                f = new File(f.getPath() + "." + ff.getExtensions()[0]);
            if (!f.exists() || JOptionPane.showConfirmDialog(parent,
                    String.format("%s already exists.%nDo you want to replace it?", f.getName()),
                    fc.getDialogTitle(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                return f;
        }
        return null;
    }

    /** @return fn with its extension (if any) replaced by ext. */
    public static String changeExtension(String fn, String ext) {
        int dot = fn.lastIndexOf('.');
        int sep = Math.max(fn.lastIndexOf('/'), fn.lastIndexOf(File.separatorChar));
        return (dot > sep ? fn.substring(0, dot) : fn) + "." + ext;
    }
}
