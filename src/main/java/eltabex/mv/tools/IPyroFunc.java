package eltabex.mv.tools;

import javax.vecmath.Point3d;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolFunction;

/**
 * A function of the model view's cursor tool.
 */
public interface IPyroFunc extends IToolFunction<CursorTool> {
	/** @return the point angled snapping (ortho/polar guides) is based on, or null */
	Point3d getAngledSnapBasis(CursorTool tool);
}
