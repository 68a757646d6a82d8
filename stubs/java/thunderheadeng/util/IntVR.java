// Stand-in for the maker's thunderheadeng.util class IntVR: a range of allowed int values.
package thunderheadeng.util;

public class IntVR extends ValueRange<Integer> {
    private IntVR(Integer lo, Integer hi, boolean loInc, boolean hiInc) { super(lo, hi, loInc, hiInc); }

    public static IntVR above(int lo, boolean inclusive) { return new IntVR(lo, null, inclusive, false); }
    public static IntVR between(int lo, int hi, boolean loInc, boolean hiInc) { return new IntVR(lo, hi, loInc, hiInc); }
}
