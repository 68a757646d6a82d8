/*
 * Builds one rotation transform when the task is constructed and hands it to TransformTask, which
 * applies it on execute, undo and redo; the base point is read in meters and the angle in radians.
 */
package eltabex.domain.tasks;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Rotates objects by an angle about an axis through a base point.
 */
public class RotateTask extends TransformTask {
   private final ITransform d_xform;

   public RotateTask(PyroMod mod, Collection<? extends IPyroObject> objs, int numCopies, UnitPoint3D base,
                     Vector3d axis, UnitDouble angle) {
      super(mod, objs, numCopies);
      // The cleanup below touches only the upper 3x3 rotation part, so the translation that keeps
      // the base point fixed stays as computed.
      Matrix4d m = TransformUtil.rotate(base.get(Geometry.LU), axis, angle.getValue(Geometry.AU)).getMatrix();
      // drop the round-off of quarter turns (cos 90 deg) so aligned boxes stay exact
      for (int r = 0; r < 3; r++)
         for (int c = 0; c < 3; c++)
            if (Math.abs(m.getElement(r, c)) < 1e-12)
               m.setElement(r, c, 0);
            else if (Math.abs(Math.abs(m.getElement(r, c)) - 1) < 1e-12)
               m.setElement(r, c, Math.signum(m.getElement(r, c)));
      // Rebuilt from the cleaned matrix, so every apply and inverse uses the snapped values.
      d_xform = TransformUtil.of(m);
   }

   @Override
   protected ITransform getTransform() {
      return d_xform;
   }
}
