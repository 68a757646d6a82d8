// Stand-in for the maker's thunderheadeng.gui class guiFrame: a JFrame whose window close goes through close()
// (subclasses may refuse it) and that can show the wait cursor.
package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public class guiFrame extends JFrame {
    private static final long serialVersionUID = 1L;

    public guiFrame(String title) {
        super(title);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { close(); }
        });
    }

    /** Closes the frame; @return whether it closed. */
    public boolean close() {
        dispose();
        return true;
    }

    public void beginWaitCursor() { setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); }

    public void endWaitCursor() { setCursor(Cursor.getDefaultCursor()); }
}
