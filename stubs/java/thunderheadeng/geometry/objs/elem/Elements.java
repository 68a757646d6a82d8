// Stand-in for the maker's thunderheadeng.geometry framework class Elements: element sources, NONE supplies no data.
package thunderheadeng.geometry.objs.elem;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public enum Elements implements IElemSource<Object> {
    NONE;

    @Override
    public Object get(Point3d p, Vector3d n) {
        return null;
    }
}
