// Stand-in for the maker's thunderheadeng.scene3d interface IIsectCollector: receives each hit of a pick ray.
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;

@FunctionalInterface
public interface IIsectCollector {
    /** obj was hit at pt, dist along the ray from its begin. */
    void add(Object obj, Point3d pt, double dist);
}
