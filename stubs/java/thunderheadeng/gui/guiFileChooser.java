// Stand-in for the maker's thunderheadeng.gui class guiFileChooser: a JFileChooser that, when saving, adds the
// chosen filter's extension to a name typed without one.
package thunderheadeng.gui;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class guiFileChooser extends JFileChooser {
    private static final long serialVersionUID = 1L;

    public guiFileChooser() {
    }

    public guiFileChooser(File dir) { super(dir); }

    @Override
    public void approveSelection() {
        File f = getSelectedFile();
        if (getDialogType() == SAVE_DIALOG && f != null && !f.getName().contains(".")
                && getFileFilter() instanceof FileNameExtensionFilter ff)
            setSelectedFile(new File(f.getPath() + "." + ff.getExtensions()[0]));
        super.approveSelection();
    }
}
