/*
 * Builds one scale transform about a base point, in meters, and hands it to TransformTask to
 * apply, copy or undo.
 */
package eltabex.domain.tasks;

import java.util.Collection;

import javax.vecmath.Tuple3d;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.units.UnitPoint3D;

/**
 * Scales objects by (sx, sy, sz) about a base point.
 */
public class ScaleTask extends TransformTask {
   private final ITransform d_xform;

   public ScaleTask(PyroMod mod, Collection<? extends IPyroObject> objs, int numCopies, UnitPoint3D base,
                    Tuple3d scale) {
      super(mod, objs, numCopies);
      // Each factor scales its own axis, e.g. (2, 2, 1) doubles x and y about the base point and
      // leaves z alone.
      d_xform = TransformUtil.scale(base.get(Geometry.LU), scale.x, scale.y, scale.z);
   }

   @Override
   protected ITransform getTransform() {
      return d_xform;
   }
}
