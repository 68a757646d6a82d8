// Stand-in for the maker's thunderheadeng.geometry framework class AABoxGeom: an axis-aligned box shape (FDS XB).
package thunderheadeng.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

public class AABoxGeom implements IGeom, Serializable {
    private static final long serialVersionUID = 1L;
    /** Corner indices (x fastest, as AABox.getCorners) of the 12 outward-facing triangles. */
    private static final int[] TRIS = {
        0, 2, 1, 1, 2, 3,  4, 5, 6, 5, 7, 6,  0, 1, 4, 1, 5, 4,
        2, 6, 3, 3, 6, 7,  0, 4, 2, 2, 4, 6,  1, 3, 5, 3, 7, 5 };
    private final AABox d_box;

    public AABoxGeom(AABox box) {
        d_box = box;
    }

    @Override
    public AABox getBounds() {
        return d_box;
    }

    @Override
    public Mesh getMesh() {
        return d_box.isEmpty() ? EmptyGeom.INSTANCE.getMesh() : new Mesh(d_box.getCorners(), TRIS, (byte) 2);
    }

    @Override
    public IDOF getDOF() {
        return IDOF.ALIGNED;
    }
}
