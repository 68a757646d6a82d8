// Stand-in for the maker's thunderheadeng.gui.colorscheme class ColorMgrMenu: a menu of radio items, one for each
// color scheme of a manager; choosing one makes it current.
package thunderheadeng.gui.colorscheme;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;

import thunderheadeng.gui.guiMenu;

public class ColorMgrMenu extends guiMenu {
    private static final long serialVersionUID = 1L;

    public ColorMgrMenu(String title, IColorManager mgr) {
        super(title);
        ButtonGroup g = new ButtonGroup();
        for (ColorScheme s : mgr.getColorSchemes()) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(s.getName(), s == mgr.getCurrentColorScheme());
            item.addActionListener(e -> mgr.setCurrentColorScheme(s));
            g.add(item);
            add(item);
        }
    }
}
