// Stand-in for JScience 3's org.jscience.physics.units.NonSI: the non-SI units the program uses, backed by
// JScience 4.3.1's javax.measure.unit.NonSI.
package org.jscience.physics.units;

public final class NonSI {
    private NonSI() {}

    public static final Unit MINUTE = new Unit(javax.measure.unit.NonSI.MINUTE);
    public static final Unit DEGREE_ANGLE = new Unit(javax.measure.unit.NonSI.DEGREE_ANGLE, "deg");
    public static final Unit FOOT = new Unit(javax.measure.unit.NonSI.FOOT);
}
