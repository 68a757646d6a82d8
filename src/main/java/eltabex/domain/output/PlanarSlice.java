package eltabex.domain.output;

import eltabex.domain.AGeomObject;

import thunderheadeng.geometry.objs.node.IGeomNode;

/**
 * A planar slice (FDS SLCF with PBX/PBY/PBZ) output (the output feature is not rebuilt; views redraw slices when meshes change).
 */
public class PlanarSlice extends AGeomObject {
   private static final long serialVersionUID = 1L;

   public PlanarSlice(String name, IGeomNode node) {
      super(name, node);
   }

   @Override
   protected String getFDSType() {
      return "SLCF";
   }
}
