package eltabex.domain.view;

/**
 * The modes the main view shows the model in.
 */
public enum ViewMode {
   MV_3D(true), MV_2D(true), RECORD(false);

   /** true for the modes shown by the model view (3D, 2D) */
   public final boolean isModelView;

   ViewMode(boolean isModelView) {
      this.isModelView = isModelView;
   }

   public static ViewMode getDefault() {
      return MV_3D;
   }
}
