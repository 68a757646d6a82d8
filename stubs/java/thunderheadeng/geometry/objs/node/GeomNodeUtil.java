// Stand-in for the maker's thunderheadeng.geometry framework class GeomNodeUtil: makes immutable geometry nodes.
package thunderheadeng.geometry.objs.node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;

public class GeomNodeUtil {
    public static IGeomNode newNode(IGeom geom) {
        return newNode(TransformUtil.IDENTITY, geom, Elements.NONE, Collections.emptyList());
    }

    /** elems (per-vertex data such as texture coordinates) is not kept: nothing reads it back. */
    public static IGeomNode newNode(ITransform xform, IGeom geom, IElemSource<?> elems, List<IGeomNode> children) {
        return new Node(xform, geom, children);
    }

    private static final class Node implements IGeomNode, Serializable {
        private static final long serialVersionUID = 1L;
        private final ITransform d_xform;
        private final IGeom d_geom;
        private final List<IGeomNode> d_children;

        Node(ITransform xform, IGeom geom, List<IGeomNode> children) {
            d_xform = xform;
            d_geom = geom;
            d_children = Collections.unmodifiableList(new ArrayList<>(children));
        }

        @Override public IGeom getGeom() { return d_geom; }
        @Override public List<IGeomNode> getChildren() { return d_children; }

        @Override
        public AABox getBounds() {
            AABox b = d_geom.getBounds().transform(d_xform);
            for (IGeomNode c : d_children)
                b = b.union(c.getBounds().transform(d_xform));
            return b;
        }

        @Override
        public Mesh getMesh() {
            List<Mesh> meshes = new ArrayList<>();
            meshes.add(d_geom.getMesh().transform(d_xform));
            for (IGeomNode c : d_children)
                meshes.add(c.getMesh().transform(d_xform));
            return Mesh.join(meshes, (byte) 2);
        }

        @Override
        public int getNumPrims(int mask) {
            int n = d_geom.getMesh().getNumPrims(mask);
            for (IGeomNode c : d_children)
                n += c.getNumPrims(mask);
            return n;
        }

        @Override
        public IDOF getDOF() {
            IDOF dof = d_geom.getDOF();
            for (IGeomNode c : d_children)
                dof = dof.and(c.getDOF());
            return dof;
        }

        @Override
        public IGeomNode transform(ITransform xform) {
            return new Node(xform.concatenate(d_xform), d_geom, d_children);
        }
    }
}
