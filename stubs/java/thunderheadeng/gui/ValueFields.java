// Stand-in for the maker's thunderheadeng.gui class ValueFields: makes value fields for ints, doubles and unit
// values; a unit value shows (and is typed) in the unit its UnitSource gives now, i.e. the current unit system.
package thunderheadeng.gui;

import java.math.BigDecimal;
import java.math.MathContext;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.units.UnitSource;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;

public final class ValueFields {
    private ValueFields() {
    }

    static String num(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v))
            return Double.toString(v);
        String s = BigDecimal.valueOf(v).round(new MathContext(8)).stripTrailingZeros().toPlainString();
        return s.equals("-0") ? "0" : s;
    }

    public static ValueField<Integer> intFld(IntVR range) {
        return new ValueField<>(null, new ValueField.Codec<Integer>() {
            public Integer parse(String t) { return Integer.valueOf(t); }
            public String format(Integer v) { return v.toString(); }
            public Integer fromDouble(double v) { return (int) Math.round(v); }
        }, range::contains, range.toString());
    }

    public static ValueField<Double> doubleFld(double value) { return doubleFld(value, null); }

    public static ValueField<Double> doubleFld(double value, DoubleVR range) {
        return new ValueField<>(value, new ValueField.Codec<Double>() {
            public Double parse(String t) { return Double.valueOf(t); }
            public String format(Double v) { return num(v); }
            public Double fromDouble(double v) { return v; }
        }, v -> !v.isNaN() && (range == null || range.contains(v)), range == null ? "a number" : range.toString());
    }

    public static ValueField<UnitDouble> udFld(double value, Unit unit, UnitSource src) {
        return udFld(new UnitDouble(value, unit), null, src);
    }

    public static ValueField<UnitDouble> udFld(UnitDouble value, UnitSource src) { return udFld(value, null, src); }

    /** Text is "number unit" in src's unit; the unit may be left out when typing. */
    public static ValueField<UnitDouble> udFld(UnitDouble value, UnitDoubleVR range, UnitSource src) {
        Unit own = value.getUnit();
        return new ValueField<>(value, new ValueField.Codec<UnitDouble>() {
            public UnitDouble parse(String t) {
                Unit u = src.getUnit();
                String sym = u.toString();
                if (!sym.isEmpty() && t.endsWith(sym))
                    t = t.substring(0, t.length() - sym.length()).trim();
                return new UnitDouble(Double.parseDouble(t), u);
            }
            public String format(UnitDouble v) {
                Unit u = src.getUnit();
                return (num(v.getValue(u)) + " " + u).trim();
            }
            public UnitDouble fromDouble(double v) { return new UnitDouble(v, own); }
        }, v -> !Double.isNaN(v.getValue()) && (range == null || range.contains(v)),
           range == null ? "a number" : range.toString());
    }
}
