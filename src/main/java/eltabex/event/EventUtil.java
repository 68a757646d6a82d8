package eltabex.event;

import java.util.List;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.view.View;

/**
 * Helpers for the model's event types.
 */
public final class EventUtil {

   /** Change types that do not change what is saved with the model. */
   private static final List<Object> s_nonModifying = List.of(
      PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_PREFS_CHANGED,
      PyroMod.EVT_UNITSYSTEM_CHANGED, PyroMod.EVT_FILENAME_CHANGED, PyroMod.EVT_FDS_RUN_CHANGED,
      View.EVT_CAMERA);

   private EventUtil() {
   }

   /** @return accepts the change types that modify the model (all but selection, visibility, view, prefs, ...) */
   public static Predicate<Object> acceptOnlyModifying() {
      return evt -> !s_nonModifying.contains(evt);
   }
}
