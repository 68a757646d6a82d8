/*
 * Gives model objects with geometry one interface for bounds, allowed rotations, moving and
 * picking; the three picking defaults pass the object and its display geometry to the IPickable
 * helpers.
 */
package eltabex.domain;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;

/**
 * A model object with geometry: shown in the model view, picked, transformed.
 */
public interface IPyroGeomSrc extends IPyroObject, IDisplayableGeomSrc, IPickable {

   /**
    * Declared here without a body, which replaces the null default from IPyroObject, so each
    * geometry object must supply real bounds.
    */
   AABox getBounds();

   /**
    * Declared without a body, which also replaces IPyroObject's FREE default.
    */
   IDOF getDOF();

   /** Moves the geometry by xform. */
   void transform(ITransform xform);

   @Override
   default void getAll(Consumer<Object> result, IIsectFilter filter) {
      IPickable.getAll(this, result, filter);
   }

   @Override
   default void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region) {
      // The display geometry goes in as a supplier (called with null), so it is built only when
      // the helper calls it.
      IPickable.pickBox(this, () -> getDisplayGeom(null), result, filter, region);
   }

   @Override
   default void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Point3d rayEnd,
                           Vector3d rayDirN, ITest<AABox> tester) {
      IPickable.pickPoints(this, () -> getDisplayGeom(null), isects, filter, rayBegin, rayEnd, rayDirN, tester);
   }
}
