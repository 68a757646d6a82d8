// Stand-in for the maker's thunderheadeng.gui class SelectableActionListener: keeps a button's selected state equal
// to its BooleanAction's.
package thunderheadeng.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;

public class SelectableActionListener implements PropertyChangeListener {
    private final AbstractButton d_button;
    private final BooleanAction d_action;

    public SelectableActionListener(AbstractButton button, BooleanAction action) {
        d_button = button;
        d_action = action;
        button.setSelected(action.isSelected());
    }

    public void propertyChange(PropertyChangeEvent e) {
        d_button.setSelected(d_action.isSelected());
    }
}
