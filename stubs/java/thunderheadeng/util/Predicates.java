// Stand-in for the maker's thunderheadeng.util class Predicates: constant and combined predicates.
package thunderheadeng.util;

import java.util.function.Predicate;

public final class Predicates {
    private Predicates() {}

    public static <T> Predicate<T> always(boolean result) { return o -> result; }
    public static <T> Predicate<T> alwaysFalse() { return always(false); }

    public static <T> Predicate<T> or(Predicate<? super T> a, Predicate<? super T> b) {
        return o -> a.test(o) || b.test(o);
    }
}
