// Stand-in for the maker's thunderheadeng.scene3d class OrthoSnap: snaps onto the X, Y and Z lines through a basis point.
package thunderheadeng.scene3d.picking;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class OrthoSnap extends LineSnap {
    public OrthoSnap(Point3d basis) {
        super(basis);
    }

    @Override
    protected List<Vector3d> getDirections() {
        return List.of(new Vector3d(1, 0, 0), new Vector3d(0, 1, 0), new Vector3d(0, 0, 1));
    }
}
