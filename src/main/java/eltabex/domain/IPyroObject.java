package eltabex.domain;

import java.io.Serializable;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IDOF;

/**
 * An object of the model: named, held by a {@link Composite}, shown in the tree.
 */
public interface IPyroObject extends Serializable {

   String getName();

   void setName(String name);

   boolean isEnabled();

   void setEnabled(boolean enabled);

   boolean isVisible();

   void setVisible(boolean visible);

   /** @return the composite holding this object, null if it is not in a model. */
   Composite<?> getParent();

   /** @return an independent copy, not in any composite. */
   IPyroObject copy();

   /** @return the world bounds (meters), null for an object without geometry. */
   default AABox getBounds() {
      return null;
   }

   /** @return the rotations the object's geometry allows. */
   default IDOF getDOF() {
      return IDOF.FREE;
   }
}
