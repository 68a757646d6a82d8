/*
 * Base for undoable tasks that apply one subclass-given transform to a fixed list of objects. With
 * numCopies zero or below, execute moves the objects, undo applies the inverse and redo applies
 * the transform again. Otherwise execute builds a chain of copies per object, records each copy's
 * original in a parallel list and inserts them; undo removes those copies and redo inserts the
 * same ones again. Updates are paused around each step and resumed even on an exception.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.util.Task;

/**
 * Moves objects by a transform, or adds N copies of each (copy k is the
 * object transformed k times, placed after it). Undoable as one step.
 */
public abstract class TransformTask extends Task {
   private final PyroMod d_mod;
   private final List<IPyroObject> d_objs;
   private final int d_numCopies;
   private final List<IPyroObject> d_copies = new ArrayList<>();
   /**
    * Entry i is the original that copy i came from; copies of one original sit next to each other,
    * which addCopies relies on.
    */
   private final List<IPyroObject> d_copyOf = new ArrayList<>();

   protected TransformTask(PyroMod mod, Collection<? extends IPyroObject> objs, int numCopies) {
      d_mod = mod;
      // Copied so that later changes to the caller's collection do not change what undo and redo
      // act on.
      d_objs = new ArrayList<>(objs);
      d_numCopies = numCopies;
   }

   /** @return the transform applied once */
   protected abstract ITransform getTransform();

   @Override
   protected boolean execute() {
      ITransform xf = getTransform();
      d_mod.pauseUpdates();
      try {
         if (d_numCopies <= 0)
            d_objs.forEach(o -> transform(o, xf));
         else
            for (IPyroObject o : d_objs) {
               IPyroObject prev = o;
               for (int k = 1; k <= d_numCopies; k++) {
                  // Copying prev rather than o adds up the transform: with 3 copies of a 1 m move,
                  // the copies end 1, 2 and 3 m away.
                  IPyroObject c = prev.copy();
                  transform(c, xf);
                  d_copies.add(c);
                  d_copyOf.add(o);
                  prev = c;
               }
            }
         addCopies();
      }
      finally {
         d_mod.resumeUpdates();
      }
      return true;
   }

   private void addCopies() {
      for (int i = 0; i < d_copies.size(); i++) {
         IPyroObject orig = d_copyOf.get(i), c = d_copies.get(i);
         Composite<?> parent = orig.getParent();
         if (parent == null) {
            d_mod.addObject(c);
         }
         else {
            // Each copy goes right after the previous copy of the same original, or after the
            // original for the first one; e.g. an original at index 4 gets copies at 5, 6 and 7.
            IPyroObject after = i > 0 && d_copyOf.get(i - 1) == orig ? d_copies.get(i - 1) : orig;
            parent.addChild(parent.getChildren().indexOf(after) + 1, c);
         }
         d_mod.autoRename(c);
      }
   }

   private static void transform(IPyroObject obj, ITransform xf) {
      // A composite is not moved as a whole; the transform reaches each descendant with geometry,
      // and other objects are left unchanged.
      if (obj instanceof IPyroGeomSrc)
         ((IPyroGeomSrc) obj).transform(xf);
      else if (obj instanceof Composite)
         for (IPyroObject c : ((Composite<?>) obj).getChildren())
            transform(c, xf);
   }

   @Override
   public boolean isUndoable() {
      return true;
   }

   @Override
   public void undo() {
      d_mod.pauseUpdates();
      try {
         if (d_numCopies <= 0) {
            // Depends on getTransform returning the same transform each call, so the inverse
            // exactly undoes execute.
            ITransform inv = getTransform().inverse();
            d_objs.forEach(o -> transform(o, inv));
         }
         else
            d_copies.forEach(d_mod::removeObject);
      }
      finally {
         d_mod.resumeUpdates();
      }
   }

   @Override
   public void redo() {
      d_mod.pauseUpdates();
      try {
         if (d_numCopies <= 0)
            d_objs.forEach(o -> transform(o, getTransform()));
         else
            addCopies();
      }
      finally {
         d_mod.resumeUpdates();
      }
   }
}
