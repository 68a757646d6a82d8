package eltabex.domain.geom;

import java.util.function.Predicate;

import eltabex.domain.AGeomObject;
import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.geometry.objs.node.IGeomNode;

/**
 * A solid given by a geometry node, with the surfaces of its faces (one per
 * face, or one for all).
 */
public class Obstruction extends AGeomObject implements IObstruction {
   private static final long serialVersionUID = 1L;

   /** Surfaces FDS takes only on vents, never on solids. */
   private static final Predicate<Surface> s_surfFilter =
      s -> !Surface.OPEN.equals(s.getName()) && !Surface.MIRROR.equals(s.getName());

   private final Surface[] d_surfs;

   public Obstruction(String id, IGeomNode node, Surface[] surfs) {
      super(id, node);
      d_surfs = surfs;
   }

   /** @return accepts the surfaces an obstruction may use. */
   public static Predicate<Surface> getSurfaceFilter() {
      return s_surfFilter;
   }

   public Surface[] getSurfaces() {
      return d_surfs.clone();
   }

   @Override
   protected String getFDSType() {
      return getOptions(128) ? "GEOM" : "OBST";
   }
}
