// Stand-in for the maker's thunderheadeng.gui class guiDialog: a modal dialog with a content pane and a row of
// buttons (bit flags: 1 = OK, 8 = Cancel); OK first validates the dialog's value controls.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class guiDialog extends JDialog {
    private static final long serialVersionUID = 1L;
    public static final int OK = 1, CANCEL = 8;

    /** A control that checks (and with allowModify normalises) the value it holds. */
    interface Validating {
        boolean validateData(boolean showWarn, boolean allowModify);
    }

    private final guiPanel d_pane = new guiPanel();
    private final JPanel d_buttonRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
    private final JButton d_ok = new JButton("OK"), d_cancel = new JButton("Cancel");
    private int d_result;

    public guiDialog(Window owner, String title, int buttons) {
        super(owner, title, ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        d_pane.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
        d_buttonRow.setBorder(BorderFactory.createEmptyBorder(6, 12, 12, 12));
        d_ok.addActionListener(e -> {
            if (validateData(true, true))
                close(OK);
        });
        d_cancel.addActionListener(e -> close(CANCEL));
        if ((buttons & OK) != 0)
            d_buttonRow.add(d_ok);
        if ((buttons & CANCEL) != 0)
            d_buttonRow.add(d_cancel);
        getRootPane().setDefaultButton(d_ok);
        getRootPane().registerKeyboardAction(e -> close(CANCEL), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                             JComponent.WHEN_IN_FOCUSED_WINDOW);
        getContentPane().add(d_pane, BorderLayout.CENTER);
        getContentPane().add(d_buttonRow, BorderLayout.SOUTH);
    }

    public guiPanel getDialogPane() { return d_pane; }

    /** @return the button of the given flag (OK or CANCEL) */
    public JButton getButton(int id) { return id == OK ? d_ok : id == CANCEL ? d_cancel : null; }

    /** Replaces the button row by the given buttons. */
    public void setButtons(JButton... buttons) {
        d_buttonRow.removeAll();
        for (JButton b : buttons)
            d_buttonRow.add(b);
    }

    private void close(int result) {
        d_result = result;
        dispose();
    }

    /** Shows the dialog and waits; @return the flag of the button that closed it (OK = 1), 0 if closed otherwise. */
    public int doModal() {
        d_result = 0;
        if (getWidth() == 0)
            pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
        return d_result;
    }

    /** Checks every shown, enabled value control of the dialog; stops at the first that fails. */
    public boolean validateData(boolean showWarn, boolean allowModify) {
        return validate(getContentPane(), showWarn, allowModify);
    }

    private static boolean validate(Container c, boolean showWarn, boolean allowModify) {
        for (Component comp : c.getComponents()) {
            if (!comp.isVisible() || !comp.isEnabled())
                continue;
            if (comp instanceof Validating v && !v.validateData(showWarn, allowModify))
                return false;
            if (comp instanceof Container sub && !validate(sub, showWarn, allowModify))
                return false;
        }
        return true;
    }
}
