// Stand-in for the maker's thunderheadeng.geometry framework class ConvexHull: a clipping region; no caller adds bounding planes, so it is all space.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

public class ConvexHull implements ITest<AABox>, Serializable {
    private static final long serialVersionUID = 1L;

    public boolean acceptsAll() {
        return true;
    }

    public boolean contains(Point3d p) {
        return true;
    }

    @Override
    public Containment test(AABox box) {
        return box == null || box.isEmpty() ? Containment.OUTSIDE : Containment.INSIDE;
    }
}
