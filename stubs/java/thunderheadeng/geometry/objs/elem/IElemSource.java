// Stand-in for the maker's thunderheadeng.geometry framework interface IElemSource: per-vertex data (e.g. texture coordinates) of a shape.
package thunderheadeng.geometry.objs.elem;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public interface IElemSource<T> extends Serializable {
    /** The value at vertex p of a face with unit normal n (world coordinates); null when there is none. */
    T get(Point3d p, Vector3d n);
}
