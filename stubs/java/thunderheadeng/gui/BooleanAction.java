// Stand-in for the maker's thunderheadeng.gui class BooleanAction: an on/off action (Action.SELECTED_KEY) for check
// box menu items and toggle buttons; subclasses react in selectionChanged.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

public class BooleanAction extends guiAction {
    private static final long serialVersionUID = 1L;

    public BooleanAction(String name, boolean selected) {
        super(name);
        putValue(SELECTED_KEY, selected);
        addPropertyChangeListener(e -> {
            if (SELECTED_KEY.equals(e.getPropertyName()) && e.getNewValue() != null && !e.getNewValue().equals(e.getOldValue()))
                selectionChanged(Boolean.TRUE.equals(e.getNewValue()));
        });
    }

    public boolean isSelected() { return Boolean.TRUE.equals(getValue(SELECTED_KEY)); }

    public void setSelected(boolean selected) { putValue(SELECTED_KEY, selected); }

    /** Buttons with a selected state already set SELECTED_KEY; any other source toggles it. */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (!(src instanceof JToggleButton || src instanceof JCheckBoxMenuItem || src instanceof JRadioButtonMenuItem))
            setSelected(!isSelected());
    }

    /** Called after the selected state changed. */
    protected void selectionChanged(boolean selected) {
    }
}
