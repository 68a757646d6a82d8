// Stand-in for the maker's thunderheadeng.util value ranges (base of DoubleVR, IntVR, UnitDoubleVR): the bounds a
// field value must keep, each open or closed, tested by contains.
package thunderheadeng.util;

public class ValueRange<T extends Comparable<? super T>> {
    private final T lo, hi;
    private final boolean loInc, hiInc;

    protected ValueRange(T lo, T hi, boolean loInc, boolean hiInc) {
        this.lo = lo;
        this.hi = hi;
        this.loInc = loInc;
        this.hiInc = hiInc;
    }

    public boolean contains(T v) {
        if (v == null) return false;
        if (lo != null) { int c = v.compareTo(lo); if (c < 0 || (c == 0 && !loInc)) return false; }
        if (hi != null) { int c = v.compareTo(hi); if (c > 0 || (c == 0 && !hiInc)) return false; }
        return true;
    }

    /** E.g. "> 0", "<= 5" or "[1, 30]", for messages about a rejected value. */
    @Override
    public String toString() {
        if (lo != null && hi != null)
            return (loInc ? "[" : "(") + lo + ", " + hi + (hiInc ? "]" : ")");
        if (lo != null) return (loInc ? ">= " : "> ") + lo;
        if (hi != null) return (hiInc ? "<= " : "< ") + hi;
        return "";
    }
}
