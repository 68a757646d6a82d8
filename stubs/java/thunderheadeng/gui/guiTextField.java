// Stand-in for the maker's thunderheadeng.gui class guiTextField: a JTextField that selects its text on focus.
package thunderheadeng.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

public class guiTextField extends JTextField {
    private static final long serialVersionUID = 1L;

    public guiTextField() {
        addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent e) {
                if (isEditable())
                    selectAll();
            }
        });
    }
}
