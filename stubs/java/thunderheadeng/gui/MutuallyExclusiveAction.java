// Stand-in for the maker's thunderheadeng.gui class MutuallyExclusiveAction: one of a group of on/off actions of
// which at most one is selected (radio menu items listen to it as ItemListener).
package thunderheadeng.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

public class MutuallyExclusiveAction extends BooleanAction implements ItemListener {
    private static final long serialVersionUID = 1L;
    private final List<MutuallyExclusiveAction> d_group;

    /** @param group the shared list of the group's actions; this action adds itself to it. */
    public MutuallyExclusiveAction(String name, boolean selected, List<MutuallyExclusiveAction> group) {
        super(name, selected);
        d_group = group;
        group.add(this);
    }

    @Override
    protected void selectionChanged(boolean selected) {
        if (selected)
            for (MutuallyExclusiveAction a : d_group)
                if (a != this)
                    a.setSelected(false);
    }

    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED)
            setSelected(true);
    }
}
