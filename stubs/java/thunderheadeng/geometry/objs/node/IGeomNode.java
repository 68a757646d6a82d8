// Stand-in for the maker's thunderheadeng.geometry framework interface IGeomNode: a shape placed by a transform, with child nodes.
package thunderheadeng.geometry.objs.node;

import java.util.List;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.transform.ITransform;

public interface IGeomNode {
    IGeom getGeom();

    List<IGeomNode> getChildren();

    /** Bounds of the shape and the children after the transform. */
    AABox getBounds();

    /** The triangles of the shape and the children after the transform. */
    Mesh getMesh();

    /** Primitive count of the shape and the children, by kind mask as Mesh.getNumPrims. */
    int getNumPrims(int mask);

    /** The freedom of the shape and of all children. */
    IDOF getDOF();

    /** A new node: this one moved by xform (applied after the current transform). */
    IGeomNode transform(ITransform xform);
}
