// Stand-in for the maker's thunderheadeng.units class UnitDoubleVR: a range of allowed values with units.
package thunderheadeng.units;

import thunderheadeng.util.ValueRange;

public class UnitDoubleVR extends ValueRange<UnitDouble> {
    private UnitDoubleVR(UnitDouble lo, UnitDouble hi, boolean loInc, boolean hiInc) { super(lo, hi, loInc, hiInc); }

    public static UnitDoubleVR above(UnitDouble lo, boolean inclusive) { return new UnitDoubleVR(lo, null, inclusive, false); }
}
