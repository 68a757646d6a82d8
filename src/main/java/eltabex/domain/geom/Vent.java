package eltabex.domain.geom;

import eltabex.domain.AGeomObject;
import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.geometry.objs.node.IGeomNode;

/**
 * A planar patch with a surface on a solid or mesh boundary (FDS VENT).
 */
public class Vent extends AGeomObject {
   private static final long serialVersionUID = 1L;

   private Surface d_surf;

   public Vent(String name, IGeomNode node, Surface surf) {
      super(name, node);
      d_surf = surf;
   }

   public Surface getSurface() {
      return d_surf;
   }

   @Override
   protected String getFDSType() {
      return "VENT";
   }
}
