// Stand-in for the maker's thunderheadeng.scene3d class DisplayGeom: the geometry node a display draws (the stand-in renderer outlines its bounds).
package thunderheadeng.scene3d.geom;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;

public class DisplayGeom {
    public static final DisplayGeom EMPTY = new DisplayGeom(GeomNodeUtil.newNode(EmptyGeom.INSTANCE));

    public final IGeomNode node;

    public DisplayGeom(IGeomNode node) {
        this.node = node;
    }

    public AABox getBounds() {
        return node.getBounds();
    }
}
