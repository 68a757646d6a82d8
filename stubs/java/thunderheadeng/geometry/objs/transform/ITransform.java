// Stand-in for the maker's thunderheadeng.geometry framework interface ITransform: an affine 3D transform (4x4 matrix).
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public interface ITransform {
    /** this * next: next is applied first, then this. */
    ITransform concatenate(ITransform next);

    /** Transforms p in place. */
    void transform(Point3d p);

    /** Transforms the direction v in place (no translation). */
    void transform(Vector3d v);

    /** A copy of the matrix. */
    Matrix4d getMatrix();

    ITransform inverse();
}
