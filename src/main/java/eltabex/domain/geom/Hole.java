package eltabex.domain.geom;

import eltabex.domain.AGeomObject;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.Pair;

/**
 * A box cut out of the obstructions it overlaps (FDS HOLE).
 */
public class Hole extends AGeomObject implements IHole {
   private static final long serialVersionUID = 1L;

   private Boolean d_evac;
   private String d_evacMesh;

   public Hole(String name, IGeomNode node) {
      super(name, node);
   }

   /** @param evac EVACUATION flag (null when not given) and MESH_ID */
   public void setEvac(Pair<Boolean,String> evac) {
      d_evac = evac == null ? null : evac.v1;
      d_evacMesh = evac == null ? null : evac.v2;
      fire();
   }

   public Pair<Boolean,String> getEvac() {
      return new Pair<>(d_evac, d_evacMesh);
   }

   @Override
   protected String getFDSType() {
      return "HOLE";
   }
}
