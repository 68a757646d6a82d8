// Stand-in for the maker's thunderheadeng.geometry framework class SolidGeom: a closed shape given by its triangle mesh.
package thunderheadeng.geometry.objs;

import java.io.Serializable;

import thunderheadeng.geometry.AABox;

public class SolidGeom implements IGeom, Serializable {
    private static final long serialVersionUID = 1L;
    private final Mesh d_mesh;

    public SolidGeom(Mesh mesh) {
        d_mesh = mesh;
    }

    @Override
    public AABox getBounds() {
        return d_mesh.getBounds();
    }

    @Override
    public Mesh getMesh() {
        return d_mesh;
    }

    @Override
    public IDOF getDOF() {
        return IDOF.FREE;
    }
}
