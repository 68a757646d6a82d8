// Stand-in for the maker's thunderheadeng.util class DoubleVR: a range of allowed double values.
package thunderheadeng.util;

public class DoubleVR extends ValueRange<Double> {
    private DoubleVR(Double lo, Double hi, boolean loInc, boolean hiInc) { super(lo, hi, loInc, hiInc); }

    public static DoubleVR above(double lo, boolean inclusive) { return new DoubleVR(lo, null, inclusive, false); }
}
