// Stand-in for the maker's thunderheadeng.geometry framework class AABox: an axis-aligned box (min/max corners), possibly empty.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.ITransform;

public class AABox implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Point3d d_min;
    private final Point3d d_max;

    /** An empty box. */
    public AABox() {
        d_min = new Point3d(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        d_max = new Point3d(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    }

    /** The box spanning the two corners, in any order. */
    public AABox(Point3d a, Point3d b) {
        this(a.x, a.y, a.z, b.x, b.y, b.z);
    }

    public AABox(double x1, double y1, double z1, double x2, double y2, double z2) {
        d_min = new Point3d(Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2));
        d_max = new Point3d(Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2));
    }

    public Point3d getMin() { return new Point3d(d_min); }
    public Point3d getMax() { return new Point3d(d_max); }

    public boolean isEmpty() {
        return d_min.x > d_max.x || d_min.y > d_max.y || d_min.z > d_max.z;
    }

    public Point3d getCenter() {
        Point3d c = new Point3d();
        c.interpolate(d_min, d_max, 0.5);
        return c;
    }

    /** Grows this box to hold p. */
    public void include(Point3d p) {
        d_min.set(Math.min(d_min.x, p.x), Math.min(d_min.y, p.y), Math.min(d_min.z, p.z));
        d_max.set(Math.max(d_max.x, p.x), Math.max(d_max.y, p.y), Math.max(d_max.z, p.z));
    }

    /** A new box holding this one and o. */
    public AABox union(AABox o) {
        AABox u = new AABox();
        for (AABox b : new AABox[] { this, o }) {
            if (b != null && !b.isEmpty()) {
                u.include(b.d_min);
                u.include(b.d_max);
            }
        }
        return u;
    }

    public boolean intersects(AABox o) {
        return !isEmpty() && !o.isEmpty() && d_min.x <= o.d_max.x && o.d_min.x <= d_max.x
            && d_min.y <= o.d_max.y && o.d_min.y <= d_max.y && d_min.z <= o.d_max.z && o.d_min.z <= d_max.z;
    }

    /** The eight corners (x varies fastest). */
    public Point3d[] getCorners() {
        Point3d[] c = new Point3d[8];
        for (int i = 0; i < 8; i++)
            c[i] = new Point3d((i & 1) == 0 ? d_min.x : d_max.x, (i & 2) == 0 ? d_min.y : d_max.y,
                               (i & 4) == 0 ? d_min.z : d_max.z);
        return c;
    }

    /** Bounds of this box after xform. */
    public AABox transform(ITransform xform) {
        AABox b = new AABox();
        if (!isEmpty())
            for (Point3d p : getCorners()) {
                xform.transform(p);
                b.include(p);
            }
        return b;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AABox && ((AABox) o).d_min.equals(d_min) && ((AABox) o).d_max.equals(d_max);
    }

    @Override
    public int hashCode() {
        return d_min.hashCode() * 31 + d_max.hashCode();
    }
}
