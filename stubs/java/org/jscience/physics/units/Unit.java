// Stand-in for JScience 3's org.jscience.physics.units.Unit (not served): a unit of measure whose conversions
// are handed to JScience 4.3.1's javax.measure.unit.Unit.
package org.jscience.physics.units;

import javax.measure.converter.UnitConverter;

public class Unit {
    private final javax.measure.unit.Unit<?> d_u;
    private final String d_symbol;

    Unit(javax.measure.unit.Unit<?> u, String symbol) {
        d_u = u;
        d_symbol = symbol;
    }

    Unit(javax.measure.unit.Unit<?> u) { this(u, null); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public UnitConverter getConverterTo(Unit to) {
        return d_u.getConverterTo((javax.measure.unit.Unit) to.d_u);
    }

    /** @return value (in this unit) converted to the unit to. */
    public double convert(double value, Unit to) {
        return equals(to) ? value : getConverterTo(to).convert(value);
    }

    public boolean isCompatible(Unit u) { return d_u.isCompatible(u.d_u); }
    public Unit getStandardUnit() { return new Unit(d_u.getStandardUnit()); }

    @Override public boolean equals(Object o) { return o instanceof Unit u && d_u.equals(u.d_u); }
    @Override public int hashCode() { return d_u.hashCode(); }
    @Override public String toString() { return d_symbol != null ? d_symbol : d_u.toString(); }
}
