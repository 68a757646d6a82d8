package eltabex.mv.tools;

import javax.vecmath.Point3d;

/**
 * A tool of the model view with a point that angled snapping is based on.
 */
public interface IPyroTool {
	/** @return the basis point, or null */
	Point3d getAngledSnapBasis();
}
