// Stand-in for the maker's thunderheadeng.gui class LinkStatus: enables components only while a button is selected.
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.AbstractButton;

public final class LinkStatus {
    private LinkStatus() {
    }

    public static void link(AbstractButton btn, Component[] comps) {
        Runnable sync = () -> {
            for (Component c : comps)
                if (c != null)
                    c.setEnabled(btn.isSelected() && btn.isEnabled());
        };
        btn.addItemListener(e -> sync.run());
        btn.addPropertyChangeListener("enabled", e -> sync.run());
        sync.run();
    }
}
