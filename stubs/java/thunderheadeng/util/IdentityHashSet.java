// Stand-in for the maker's thunderheadeng.util class IdentityHashSet: a set comparing its elements by identity.
package thunderheadeng.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;

public class IdentityHashSet<E> extends AbstractSet<E> {
    private final IdentityHashMap<E, Boolean> d_map = new IdentityHashMap<>();

    public IdentityHashSet() {}
    public IdentityHashSet(Collection<? extends E> c) { addAll(c); }

    @Override public Iterator<E> iterator() { return d_map.keySet().iterator(); }
    @Override public int size() { return d_map.size(); }
    @Override public boolean add(E e) { return d_map.put(e, Boolean.TRUE) == null; }
    @Override public boolean contains(Object o) { return d_map.containsKey(o); }
    @Override public boolean remove(Object o) { return d_map.remove(o) != null; }
    @Override public void clear() { d_map.clear(); }
}
