package eltabex.domain.view;

import java.util.Optional;

import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.Composite;

import thunderheadeng.util.Events;

/**
 * A named view of the model: its view mode and camera.
 */
public class View extends APyroObject {
   private static final long serialVersionUID = 1L;

   /** Change type of a view whose mode or camera changed. */
   public static final Object EVT_CAMERA = "View.EVT_CAMERA";

   /** The navigation tools a view can be shown with. */
   public enum NavTool { ORBIT, ROAM, FLY }

   private ViewMode d_mode;
   private CameraState d_camera;

   public View(String name) {
      super(name);
   }

   public Optional<ViewMode> getViewMode() {
      return Optional.ofNullable(d_mode);
   }

   public void setViewMode(ViewMode mode) {
      if (mode == d_mode)
         return;
      d_mode = mode;
      fire(EVT_CAMERA);
   }

   public CameraState getCamera() { return d_camera; }

   public void setCamera(CameraState camera) {
      d_camera = camera;
      d_mode = camera == null ? d_mode : camera.getViewMode();
      fire(EVT_CAMERA);
   }

   /** @return true if the batch changes the mode or camera of the model's active view */
   public static boolean isCamChanged(PyroMod mod, Events events) {
      return events.getEvents(View.class).getChangedObjs(EVT_CAMERA).contains(mod.getViews().getActiveView());
   }

   /** The model's views; the first is the default view, one is active. */
   public static class Views extends Composite<View> {
      private static final long serialVersionUID = 1L;

      private View d_active;

      public Views(String name) {
         super(name);
         d_active = new View(eltabex.Intl.intl("Default"));
         add(d_active);
      }

      public View getActiveView() { return d_active; }

      public void setActiveView(View view) {
         d_active = view;
         view.fire(EVT_CAMERA);
      }
   }
}
