// Stand-in for the maker's thunderheadeng.gui class Utils: small Swing helpers.
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.JToolBar;

public final class Utils {
    private Utils() {
    }

    /** Keeps the tool bar's buttons from taking the keyboard focus. */
    public static void noToolBarFocus(JToolBar tb) {
        for (Component c : tb.getComponents())
            c.setFocusable(false);
    }
}
