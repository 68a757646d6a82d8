// Stand-in for the maker's thunderheadeng.util class Pair: two values held together.
package thunderheadeng.util;

import java.util.Objects;

public class Pair<A, B> {
    public A v1;
    public B v2;

    public Pair(A v1, B v2) {
        this.v1 = v1;
        this.v2 = v2;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair<?, ?> p && Objects.equals(v1, p.v1) && Objects.equals(v2, p.v2);
    }

    @Override
    public int hashCode() { return Objects.hash(v1, v2); }
}
