// Stand-in for JScience 3's org.jscience.physics.units.SI: the SI units the program uses, backed by
// JScience 4.3.1's javax.measure.unit.SI.
package org.jscience.physics.units;

public final class SI {
    private SI() {}

    public static final Unit METER = new Unit(javax.measure.unit.SI.METRE);
    public static final Unit SECOND = new Unit(javax.measure.unit.SI.SECOND);
    public static final Unit RADIAN = new Unit(javax.measure.unit.SI.RADIAN);
}
