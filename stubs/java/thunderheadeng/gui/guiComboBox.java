// Stand-in for the maker's thunderheadeng.gui class guiComboBox: a typed JComboBox that takes part in dialog
// validation (subclasses check editable entries in validateData).
package thunderheadeng.gui;

import java.util.Collection;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class guiComboBox<E> extends JComboBox<E> implements guiDialog.Validating {
    private static final long serialVersionUID = 1L;

    public guiComboBox(E[] items) { super(items); }

    @SuppressWarnings("unchecked")
    public guiComboBox(Collection<? extends E> items) { super((E[]) items.toArray()); }

    @Override
    @SuppressWarnings("unchecked")
    public E getSelectedItem() { return (E) super.getSelectedItem(); }

    /** @return whether the selection is valid: an item must be selected. */
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (super.getSelectedItem() != null)
            return true;
        if (showWarn) {
            showMessageBox("Please choose a value.");
            requestFocusHack();
        }
        return false;
    }

    protected void showMessageBox(String msg) {
        JOptionPane.showMessageDialog(this, msg, "Invalid Value", JOptionPane.WARNING_MESSAGE);
    }

    /** Gives this combo the focus once the pending events (e.g. a closing message box) are done. */
    protected void requestFocusHack() { SwingUtilities.invokeLater(this::requestFocusInWindow); }
}
