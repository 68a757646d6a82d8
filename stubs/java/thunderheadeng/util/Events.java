// Stand-in for the maker's thunderheadeng.util class Events: a model's event hub (observers, changed/added/removed
// reports, batching) and, as handed to IEventObserver.update, one dispatched batch of events grouped per source.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public class Events {
    private final List<IEventObserver> d_observers = new CopyOnWriteArrayList<>();
    private final Map<Object, EventChannel> d_channels = new IdentityHashMap<>();
    private final List<EventChannel> d_order = new ArrayList<>();
    private Events d_pending;
    private int d_batch;
    private boolean d_dispatching;

    public void addObserver(IEventObserver o) { if (!d_observers.contains(o)) d_observers.add(o); }
    public void removeObserver(IEventObserver o) { d_observers.remove(o); }

    /** Reports that src changed with the given change types (EventChannel.EVT_GENERAL when none). */
    public void changed(Object src, Object... evts) {
        EventChannel c = pending().channel(src);
        if (evts.length == 0) c.d_changes.add(EventChannel.EVT_GENERAL);
        for (Object e : evts) c.d_changes.add(e);
        fire();
    }

    public void added(Object... objs) {
        for (Object o : objs) pending().channel(o).d_added = true;
        fire();
    }

    public void removed(Object... objs) {
        for (Object o : objs) pending().channel(o).d_removed = true;
        fire();
    }

    /** Holds events back until the matching endBatch, then dispatches them as one batch. */
    public void beginBatch() { d_batch++; }

    public void endBatch() {
        if (d_batch > 0) d_batch--;
        fire();
    }

    private Events pending() {
        if (d_pending == null) d_pending = new Events();
        return d_pending;
    }

    private EventChannel channel(Object src) {
        return d_channels.computeIfAbsent(src, s -> {
            EventChannel c = new EventChannel(s);
            d_order.add(c);
            return c;
        });
    }

    private void fire() {
        if (d_batch > 0 || d_dispatching) return;
        d_dispatching = true;
        try {
            while (d_pending != null) {
                Events batch = d_pending;
                d_pending = null;
                for (IEventObserver o : d_observers) o.update(batch);
            }
        } finally {
            d_dispatching = false;
        }
    }

    public List<EventChannel> getChannels() { return d_order; }

    /** Channels of sources that are instances of type. */
    public List<EventChannel> getAffectedChannels(Class<?> type) {
        List<EventChannel> res = new ArrayList<>();
        for (EventChannel c : d_order)
            if (type.isInstance(c.getSource())) res.add(c);
        return res;
    }

    /** The events of sources that are instances of type and of none of the excluded types. */
    public <T> IEventRecord<T> getEvents(Class<T> type, Class<?>... excluded) {
        List<EventChannel> sel = new ArrayList<>();
        outer:
        for (EventChannel c : getAffectedChannels(type)) {
            for (Class<?> x : excluded)
                if (x.isInstance(c.getSource())) continue outer;
            sel.add(c);
        }
        return new Record<>(sel);
    }

    private static class Record<T> implements IEventRecord<T> {
        private final List<EventChannel> d_sel;

        Record(List<EventChannel> sel) { d_sel = sel; }

        @SuppressWarnings("unchecked")
        private Set<T> objs(Predicate<EventChannel> p) {
            Set<T> s = new LinkedIdentityHashSet<>();
            for (EventChannel c : d_sel) if (p.test(c)) s.add((T) c.getSource());
            return s;
        }

        private static boolean otherThan(EventChannel c, Object[] evts) {
            for (Object e : c.getChanges())
                if (!List.of(evts).contains(e)) return true;
            return false;
        }

        public Set<T> getAddedObjs() { return objs(EventChannel::isAdded); }
        public Set<T> getRemovedObjs() { return objs(EventChannel::isRemoved); }
        public Set<T> getChangedObjs(Object... evts) { return objs(c -> c.containsChange(evts)); }
        public Set<T> getChangedNotOfType(Object... evts) { return objs(c -> otherThan(c, evts)); }
        public boolean hasAddedObjs() { return d_sel.stream().anyMatch(EventChannel::isAdded); }
        public boolean hasRemovedObjs() { return d_sel.stream().anyMatch(EventChannel::isRemoved); }
        public boolean hasChangedObjs(Object... evts) { return d_sel.stream().anyMatch(c -> c.containsChange(evts)); }
        public boolean containsChange(Object... evts) { return hasChangedObjs(evts); }

        public boolean areChangesExclusiveTo(Predicate<Object> filter) {
            return d_sel.stream().allMatch(c -> c.getChanges().stream().allMatch(filter));
        }
    }
}
