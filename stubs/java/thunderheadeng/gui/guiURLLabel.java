// Stand-in for the maker's thunderheadeng.gui class guiURLLabel: a link label that opens its address in the browser.
package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

public class guiURLLabel extends JLabel {
    private static final long serialVersionUID = 1L;

    public guiURLLabel(String url) {
        super("<html><a href=\"" + url + "\">" + url + "</a>");
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                try {
                    Desktop.getDesktop().browse(URI.create(url));
                } catch (Exception ex) {
                    System.err.println("Unable to open " + url + ": " + ex);
                }
            }
        });
    }
}
