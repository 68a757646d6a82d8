package eltabex.mv.snappers;

import javax.vecmath.Point3d;

/**
 * Snaps points that lie within a distance of the origin onto it.
 */
public class OriginSnapper implements ISnapper {
	private final double d_tol;

	public OriginSnapper(double tol) {
		d_tol = tol;
	}

	@Override
	public Point3d snap(Point3d p) {
		return Math.abs(p.x) <= d_tol && Math.abs(p.y) <= d_tol && Math.abs(p.z) <= d_tol ? new Point3d() : p;
	}
}
