package eltabex.treeview;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.IObstruction;

// TVEntryPoints
// what the views ask of an object shown in the tree, by the object's kind
public final class TVEntryPoints {

   public interface EntryPoint {
      // true if the object hides what lies behind it when picking in the model view
      boolean isOccluder (PyroMod mod, Object o);
   }

   // solids occlude while they are shown; holes, vents, meshes and the rest do not
   private static final EntryPoint SOLID = (mod, o) -> ((IPyroObject)o).isVisible();
   private static final EntryPoint OTHER = (mod, o) -> false;

   private TVEntryPoints() {
   }

   public static EntryPoint ep (Object o) {
      return o instanceof IObstruction ? SOLID : OTHER;
   }
}
