// Stand-in for the maker's thunderheadeng.geometry framework class EmptyGeom: the shape with nothing in it.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

public enum EmptyGeom implements IGeom {
    INSTANCE;

    @Override
    public AABox getBounds() {
        return new AABox();
    }

    @Override
    public Mesh getMesh() {
        return new Mesh(new Point3d[0], new int[0], (byte) 2);
    }

    @Override
    public IDOF getDOF() {
        return IDOF.FREE;
    }
}
