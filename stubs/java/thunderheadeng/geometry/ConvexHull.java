// Stand-in for the maker's thunderheadeng.geometry framework class ConvexHull: a region bounded by planes (no planes = all space), a search test.
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

public class ConvexHull implements ITest<AABox>, Serializable {
    private static final long serialVersionUID = 1L;
    /** Planes (a,b,c,d); a point p is inside when a*p.x + b*p.y + c*p.z <= d for every plane. */
    private final List<Vector4d> d_planes = new ArrayList<>();

    public ConvexHull() {
    }

    /** The region of the box. */
    public ConvexHull(AABox box) {
        Point3d lo = box.getMin(), hi = box.getMax();
        addPlane(new Vector3d(-1, 0, 0), -lo.x);
        addPlane(new Vector3d(0, -1, 0), -lo.y);
        addPlane(new Vector3d(0, 0, -1), -lo.z);
        addPlane(new Vector3d(1, 0, 0), hi.x);
        addPlane(new Vector3d(0, 1, 0), hi.y);
        addPlane(new Vector3d(0, 0, 1), hi.z);
    }

    /** Keeps the half-space n.p <= d (n points out of the region). */
    public void addPlane(Vector3d n, double d) {
        d_planes.add(new Vector4d(n.x, n.y, n.z, d));
    }

    /** Keeps the side of the plane through p that n points away from. */
    public void addPlane(Point3d p, Vector3d n) {
        addPlane(n, n.x * p.x + n.y * p.y + n.z * p.z);
    }

    public boolean acceptsAll() {
        return d_planes.isEmpty();
    }

    public boolean contains(Point3d p) {
        for (Vector4d pl : d_planes)
            if (pl.x * p.x + pl.y * p.y + pl.z * p.z > pl.w)
                return false;
        return true;
    }

    @Override
    public Containment test(AABox box) {
        if (box == null || box.isEmpty())
            return Containment.OUTSIDE;
        Point3d lo = box.getMin(), hi = box.getMax();
        boolean inside = true;
        for (Vector4d pl : d_planes) {
            double near = pl.x * (pl.x > 0 ? lo.x : hi.x) + pl.y * (pl.y > 0 ? lo.y : hi.y) + pl.z * (pl.z > 0 ? lo.z : hi.z);
            double far = pl.x * (pl.x > 0 ? hi.x : lo.x) + pl.y * (pl.y > 0 ? hi.y : lo.y) + pl.z * (pl.z > 0 ? hi.z : lo.z);
            if (near > pl.w)
                return Containment.OUTSIDE;
            if (far > pl.w)
                inside = false;
        }
        return inside ? Containment.INSIDE : Containment.INTERSECTS;
    }
}
