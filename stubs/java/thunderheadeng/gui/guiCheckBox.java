// Stand-in for the maker's thunderheadeng.gui class guiCheckBox: a JCheckBox whose text's '&' marks the mnemonic.
package thunderheadeng.gui;

import javax.swing.JCheckBox;

public class guiCheckBox extends JCheckBox {
    private static final long serialVersionUID = 1L;

    public guiCheckBox(String text) { this(text, false); }

    public guiCheckBox(String text, boolean selected) {
        super(guiUtil.stripMnemonic(text), selected);
        setMnemonic(guiUtil.mnemonic(text));
    }
}
