package eltabex.domain;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;

/**
 * Display geometry of a model object with its display options (bit 1: draw as outline).
 */
public class PyroDisplayGeom extends DisplayGeom {
   public final int options;

   public PyroDisplayGeom(IGeomNode node, int options) {
      super(node);
      this.options = options;
   }
}
