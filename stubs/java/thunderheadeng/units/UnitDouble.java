// Stand-in for the maker's thunderheadeng.units class UnitDouble: an immutable value with its unit, converted on
// request through org.jscience.physics.units.Unit.
package thunderheadeng.units;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.jscience.physics.units.Unit;

public final class UnitDouble implements Comparable<UnitDouble> {
    private final double d_value;
    private final Unit d_unit;

    public UnitDouble(double value, Unit unit) {
        d_value = value;
        d_unit = unit;
    }

    /** @return the value expressed in the unit u. */
    public double getValue(Unit u) { return d_unit.convert(d_value, u); }
    public double get(Unit u) { return getValue(u); }
    /** @return the value in its own unit (getUnit). */
    public double getValue() { return d_value; }
    public Unit getUnit() { return d_unit; }

    @Override
    public int compareTo(UnitDouble o) { return Double.compare(d_value, o.getValue(d_unit)); }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UnitDouble u) || !u.d_unit.isCompatible(d_unit)) return false;
        double a = d_value, b = u.getValue(d_unit);
        return a == b || Math.abs(a - b) <= 1e-9 * Math.max(Math.abs(a), Math.abs(b));
    }

    @Override
    public int hashCode() { return d_unit.getStandardUnit().hashCode(); }

    @Override
    public String toString() { return new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US)).format(d_value) + " " + d_unit; }
}
