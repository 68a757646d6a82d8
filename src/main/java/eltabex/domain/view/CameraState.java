/*
 * Holds a fixed camera snapshot: view mode, eye, target and up vector.
 */
package eltabex.domain.view;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A saved camera: the view mode and where the camera stands and looks.
 */
public class CameraState implements Serializable {
   private static final long serialVersionUID = 1L;

   private final ViewMode d_mode;
   private final Point3d d_eye, d_target;
   private final Vector3d d_up;

   public CameraState(ViewMode mode, Point3d eye, Point3d target, Vector3d up) {
      d_mode = mode;
      // Copied here and again in each getter, so changing the caller's point or a returned one
      // never alters the saved camera.
      d_eye = new Point3d(eye);
      d_target = new Point3d(target);
      d_up = new Vector3d(up);
   }

   public ViewMode getViewMode() { return d_mode; }

   public Point3d getEye() { return new Point3d(d_eye); }

   public Point3d getTarget() { return new Point3d(d_target); }

   public Vector3d getUp() { return new Vector3d(d_up); }
}
