package eltabex.domain.output;

import eltabex.domain.AGeomObject;

import thunderheadeng.geometry.objs.node.IGeomNode;

/**
 * A volume slice (FDS SLCF with XB) output (the output feature is not rebuilt; views redraw slices when meshes change).
 */
public class VolumeSlice extends AGeomObject {
   private static final long serialVersionUID = 1L;

   public VolumeSlice(String name, IGeomNode node) {
      super(name, node);
   }

   @Override
   protected String getFDSType() {
      return "SLCF";
   }
}
