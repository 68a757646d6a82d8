// Stand-in for the maker's thunderheadeng.scene3d class PlanarCoordMapper: planar texture coordinates of a point about an origin.
package thunderheadeng.scene3d.geom;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.elem.IElemSource;

public class PlanarCoordMapper implements IElemSource<Point2d> {
    private static final long serialVersionUID = 1L;
    private final Point3d d_origin;

    public PlanarCoordMapper(Point3d texOrigin) {
        d_origin = new Point3d(texOrigin);
    }

    /** Coordinates of p in the face plane of n: the two world axes most nearly in that plane. */
    @Override
    public Point2d get(Point3d p, Vector3d n) {
        double dx = p.x - d_origin.x, dy = p.y - d_origin.y, dz = p.z - d_origin.z;
        double ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z);
        if (az >= ax && az >= ay)
            return new Point2d(dx, dy);
        return ax >= ay ? new Point2d(dy, dz) : new Point2d(dx, dz);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlanarCoordMapper && ((PlanarCoordMapper) o).d_origin.equals(d_origin);
    }

    @Override
    public int hashCode() {
        return d_origin.hashCode();
    }
}
