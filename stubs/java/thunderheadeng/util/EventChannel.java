// Stand-in for the maker's thunderheadeng.util class EventChannel: the events of one source object in a batch
// (added, removed, and the set of change types it reported).
package thunderheadeng.util;

import java.util.LinkedHashSet;
import java.util.Set;

public class EventChannel {
    /** Change type used when a source reports a change without naming one. */
    public static final Object EVT_GENERAL = "EVT_GENERAL";

    private final Object d_source;
    boolean d_added, d_removed;
    final Set<Object> d_changes = new LinkedHashSet<>();

    EventChannel(Object source) { d_source = source; }

    public Object getSource() { return d_source; }
    public boolean isAdded() { return d_added; }
    public boolean isRemoved() { return d_removed; }
    public boolean isChanged() { return !d_changes.isEmpty(); }
    public Set<Object> getChanges() { return d_changes; }

    /** @return true if one of the given change types was reported (any change when none are given). */
    public boolean containsChange(Object... evts) {
        if (evts.length == 0)
            return isChanged();
        for (Object e : evts)
            if (d_changes.contains(e))
                return true;
        return false;
    }
}
