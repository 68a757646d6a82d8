// Stand-in for the maker's thunderheadeng.gui class guiMenu: a JMenu whose text's '&' marks the mnemonic.
package thunderheadeng.gui;

import javax.swing.JMenu;

public class guiMenu extends JMenu {
    private static final long serialVersionUID = 1L;

    public guiMenu(String text) {
        super(guiUtil.stripMnemonic(text));
        setMnemonic(guiUtil.mnemonic(text));
    }
}
