// Stand-in for the maker's thunderheadeng.util interface IEventRecord: the events of a batch restricted to
// sources of one type.
package thunderheadeng.util;

import java.util.Set;
import java.util.function.Predicate;

public interface IEventRecord<T> {
    Set<T> getAddedObjs();
    Set<T> getRemovedObjs();
    /** Objects changed with any of the given change types (any change type when none are given). */
    Set<T> getChangedObjs(Object... evts);
    /** Objects having a change type other than the given ones. */
    Set<T> getChangedNotOfType(Object... evts);
    boolean hasAddedObjs();
    boolean hasRemovedObjs();
    boolean hasChangedObjs(Object... evts);
    boolean containsChange(Object... evts);
    /** @return true if every reported change type is accepted by the filter. */
    boolean areChangesExclusiveTo(Predicate<Object> filter);
}
