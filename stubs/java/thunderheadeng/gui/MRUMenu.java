// Stand-in for the maker's thunderheadeng.gui class MRUMenu: a menu of the files of an MRUFileList; choosing one
// hands it to the listener (a file that fails is dropped from the list).
package thunderheadeng.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import thunderheadeng.io.MRUFileList;

public class MRUMenu extends JMenu {
    private static final long serialVersionUID = 1L;
    private final MRUFileList d_list;
    private final MRUListener d_listener;

    public MRUMenu(String title, MRUFileList list, MRUListener listener) {
        super(guiUtil.stripMnemonic(title));
        d_list = list;
        d_listener = listener;
        rebuild();
    }

    private void rebuild() {
        removeAll();
        List<String> files = new ArrayList<>(d_list.getFiles());
        for (int i = 0; i < files.size(); i++) {
            int index = i;
            String name = files.get(i);
            JMenuItem item = new JMenuItem((i + 1) + " " + name);
            if (i < 9)
                item.setMnemonic('1' + i);
            item.addActionListener(e -> {
                if (!d_listener.itemSelected(index, name)) {
                    d_list.remove(name);
                    rebuild();
                }
            });
            add(item);
        }
        setEnabled(!files.isEmpty());
    }

    /** Puts path first in the list. */
    public void usedFile(String path) {
        d_list.add(path);
        rebuild();
    }

    public int getNumMenuItems() { return d_list.getMaxSize(); }

    public void setNumMenuItems(int n) {
        d_list.setMaxSize(n);
        rebuild();
    }
}
