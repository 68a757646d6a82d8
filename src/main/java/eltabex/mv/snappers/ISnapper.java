package eltabex.mv.snappers;

import javax.vecmath.Point3d;

/**
 * Moves a point of the model view onto the nearest point it snaps to.
 */
public interface ISnapper {
	/** @return the snapped point, or p itself when nothing is near */
	Point3d snap(Point3d p);
}
