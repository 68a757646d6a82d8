// Stand-in for the maker's thunderheadeng.util class LinkedIdentityHashSet: an identity set keeping insertion order.
package thunderheadeng.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class LinkedIdentityHashSet<E> extends AbstractSet<E> {
    private record Key(Object o) {
        @Override public boolean equals(Object x) { return x instanceof Key k && k.o == o; }
        @Override public int hashCode() { return System.identityHashCode(o); }
    }

    private final LinkedHashMap<Key, E> d_map = new LinkedHashMap<>();

    public LinkedIdentityHashSet() {}
    public LinkedIdentityHashSet(Collection<? extends E> c) { addAll(c); }

    @Override public Iterator<E> iterator() { return d_map.values().iterator(); }
    @Override public int size() { return d_map.size(); }
    @Override public boolean add(E e) {
        Key k = new Key(e);
        if (d_map.containsKey(k)) return false;
        d_map.put(k, e);
        return true;
    }
    @Override public boolean contains(Object o) { return d_map.containsKey(new Key(o)); }
    @Override public boolean remove(Object o) { return d_map.remove(new Key(o)) != null; }
    @Override public void clear() { d_map.clear(); }
}
