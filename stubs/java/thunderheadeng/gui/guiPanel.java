// Stand-in for the maker's thunderheadeng.gui class guiPanel: a JPanel (BorderLayout unless given) that can show
// the wait cursor on its window.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.LayoutManager;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class guiPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    public guiPanel() { this(new BorderLayout()); }

    public guiPanel(LayoutManager lm) { super(lm); }

    public void beginWaitCursor() { setWindowCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); }

    public void endWaitCursor() { setWindowCursor(Cursor.getDefaultCursor()); }

    private void setWindowCursor(Cursor c) {
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null)
            w.setCursor(c);
    }
}
