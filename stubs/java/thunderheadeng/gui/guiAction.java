// Stand-in for the maker's thunderheadeng.gui class guiAction: an action whose name's '&' marks the mnemonic and
// whose enabled state can be recomputed from a supplier.
package thunderheadeng.gui;

import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public abstract class guiAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private Supplier<Boolean> d_enabledUpdator;

    public guiAction(String name) { this(name, null); }

    public guiAction(String name, Icon icon) {
        super(guiUtil.stripMnemonic(name), icon);
        int mn = guiUtil.mnemonic(name);
        if (mn != 0)
            putValue(MNEMONIC_KEY, mn);
    }

    public void setEnabledUpdator(Supplier<Boolean> updator) {
        d_enabledUpdator = updator;
        updateEnabled();
    }

    public void updateEnabled() {
        if (d_enabledUpdator != null)
            setEnabled(Boolean.TRUE.equals(d_enabledUpdator.get()));
    }

    public JMenuItem addToMenu(JMenu menu) { return menu.add(this); }
}
