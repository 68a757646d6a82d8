// Stand-in for the maker's thunderheadeng.units class UnitPoint3D: an immutable 3D point whose coordinates have units.
package thunderheadeng.units;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

public final class UnitPoint3D {
    private final UnitDouble d_x, d_y, d_z;

    public UnitPoint3D(UnitDouble x, UnitDouble y, UnitDouble z) {
        d_x = x;
        d_y = y;
        d_z = z;
    }

    public UnitPoint3D(double x, double y, double z, Unit u) {
        this(new UnitDouble(x, u), new UnitDouble(y, u), new UnitDouble(z, u));
    }

    public UnitDouble xu() { return d_x; }
    public UnitDouble yu() { return d_y; }
    public UnitDouble zu() { return d_z; }
    public double x(Unit u) { return d_x.getValue(u); }
    public double y(Unit u) { return d_y.getValue(u); }
    public double z(Unit u) { return d_z.getValue(u); }

    /** @return the point with its coordinates in the unit u. */
    public Point3d get(Unit u) { return new Point3d(x(u), y(u), z(u)); }
    public Point3d getValue(Unit u) { return get(u); }

    @Override
    public boolean equals(Object o) {
        return o instanceof UnitPoint3D p && d_x.equals(p.d_x) && d_y.equals(p.d_y) && d_z.equals(p.d_z);
    }

    @Override
    public int hashCode() { return d_x.hashCode(); }

    @Override
    public String toString() { return "(" + d_x + ", " + d_y + ", " + d_z + ")"; }
}
