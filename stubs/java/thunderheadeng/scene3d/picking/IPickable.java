// Stand-in for the maker's thunderheadeng.scene3d interface IPickable: an object a pick ray or box can hit; helpers test display bounds.
package thunderheadeng.scene3d.picking;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;

public interface IPickable {
    void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN,
                    ITest<AABox> tester);

    void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region);

    default void getAll(Consumer<Object> result, IIsectFilter filter) {
        getAll(this, result, filter);
    }

    static void getAll(Object obj, Consumer<Object> result, IIsectFilter filter) {
        if (filter.accept(obj))
            result.accept(obj);
    }

    static void pickBox(Object obj, Supplier<DisplayGeom> geom, IBoxCollector result, IIsectFilter filter,
                        ConvexHull region) {
        DisplayGeom g;
        if (filter.accept(obj) && (g = geom.get()) != null) {
            Containment c = region.test(g.getBounds());
            if (c != Containment.OUTSIDE)
                result.add(obj, c);
        }
    }

    static void pickPoints(Object obj, Supplier<DisplayGeom> geom, IIsectCollector isects, IIsectFilter filter,
                           Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) {
        DisplayGeom g;
        if (filter.accept(obj) && (g = geom.get()) != null) {
            double t = rayBox(g.getBounds(), rayBegin, rayDirN, rayBegin.distance(rayEnd));
            if (t >= 0) {
                Point3d p = new Point3d();
                p.scaleAdd(t, rayDirN, rayBegin);
                isects.add(obj, p, t);
            }
        }
    }

    /** Distance from begin to where the ray enters box (0 if begin lies inside), -1 when it misses within maxLen. */
    static double rayBox(AABox box, Point3d begin, Vector3d dirN, double maxLen) {
        if (box == null || box.isEmpty())
            return -1;
        double[] o = { begin.x, begin.y, begin.z }, d = { dirN.x, dirN.y, dirN.z };
        Point3d lo = box.getMin(), hi = box.getMax();
        double[] mn = { lo.x, lo.y, lo.z }, mx = { hi.x, hi.y, hi.z };
        double t0 = 0, t1 = maxLen;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1e-15) {
                if (o[i] < mn[i] || o[i] > mx[i])
                    return -1;
                continue;
            }
            double a = (mn[i] - o[i]) / d[i], b = (mx[i] - o[i]) / d[i];
            t0 = Math.max(t0, Math.min(a, b));
            t1 = Math.min(t1, Math.max(a, b));
            if (t0 > t1)
                return -1;
        }
        return t0;
    }
}
