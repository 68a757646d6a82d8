// Stand-in for the maker's thunderheadeng.scene3d class PolarSnap: snaps onto lines through a basis point at angle steps about an axis.
package thunderheadeng.scene3d.picking;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class PolarSnap extends LineSnap {
    private final Vector3d d_axis;
    private final Vector3d d_ref;
    private final double d_step;

    /** @param ref direction of angle 0, @param step angle between lines (radians) */
    public PolarSnap(Point3d basis, Vector3d axis, Vector3d ref, double step) {
        super(basis);
        d_axis = new Vector3d(axis);
        d_axis.normalize();
        d_ref = new Vector3d(ref);
        d_ref.scaleAdd(-d_ref.dot(d_axis), d_axis, d_ref);
        d_ref.normalize();
        d_step = step;
    }

    @Override
    protected List<Vector3d> getDirections() {
        Vector3d perp = new Vector3d();
        perp.cross(d_axis, d_ref);
        List<Vector3d> dirs = new ArrayList<>();
        for (double a = 0; a < Math.PI - 1e-9; a += d_step) {
            Vector3d v = new Vector3d();
            v.scaleAdd(Math.cos(a), d_ref, v);
            v.scaleAdd(Math.sin(a), perp, v);
            dirs.add(v);
        }
        return dirs;
    }
}
