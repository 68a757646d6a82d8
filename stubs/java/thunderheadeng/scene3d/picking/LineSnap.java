// Stand-in for part of the maker's thunderheadeng.scene3d picking: guide lines through a basis point that a pick ray snaps onto.
package thunderheadeng.scene3d.picking;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;

abstract class LineSnap implements ISnapConstraint {
    /** Largest miss, as a fraction of the distance along the ray, that still snaps. */
    private static final double TOLERANCE = 0.005;
    protected final Point3d d_basis;

    LineSnap(Point3d basis) {
        d_basis = new Point3d(basis);
    }

    /** Unit directions of the guide lines through the basis. */
    protected abstract List<Vector3d> getDirections();

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Point3d rayEnd,
                           Vector3d rayDirN, ITest<AABox> tester) {
        if (!filter.accept(this))
            return;
        for (Vector3d u : getDirections()) {
            // Closest points of the ray (begin + t*rayDirN) and the line (basis + s*u).
            Vector3d w = new Vector3d();
            w.sub(rayBegin, d_basis);
            double b = rayDirN.dot(u), d = rayDirN.dot(w), e = u.dot(w), den = 1 - b * b;
            if (den < 1e-12)
                continue;
            double t = (b * e - d) / den, s = (e - b * d) / den;
            Point3d onRay = new Point3d(), onLine = new Point3d();
            onRay.scaleAdd(t, rayDirN, rayBegin);
            onLine.scaleAdd(s, u, d_basis);
            if (t > 0 && onRay.distance(onLine) <= TOLERANCE * t)
                isects.add(this, onLine, t);
        }
    }

    @Override
    public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region) {
    }
}
