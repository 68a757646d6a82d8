/*
 * Takes the first enabled mesh, in the order flatten returns them, whose X/Y bounds (edges
 * included) contain the point, and moves X and Y to that mesh's nearest cell lines; Z is kept, and
 * a point in no enabled mesh comes back unchanged.
 */
package eltabex.mv.snappers;

import javax.vecmath.Point3d;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;

/**
 * Snaps X and Y to the nearest cell lines of the enabled mesh the point lies in.
 */
public class MeshSnapper implements IGridSnapper {
	private final PyroMod d_mod;

	public MeshSnapper(PyroMod mod) {
		d_mod = mod;
	}

	@Override
	public Point3d snap(Point3d p) {
		for (Grid g : d_mod.getGridManager().flatten()) {
			AABox b = g.getBounds();
			Point3d min = b.getMin(), max = b.getMax();
			if (!g.isEnabled() || p.x < min.x || p.x > max.x || p.y < min.y || p.y > max.y)
				continue;
			return new Point3d(nearestLine(g, 0, min.x, p.x), nearestLine(g, 1, min.y, p.y), p.z);
		}
		return p;
	}

	/**
	 * Walks the cell lines from the mesh minimum, adding each division width, and keeps the
	 * closest; ties keep the earlier line, e.g. min 0, widths 1,1,1 and v 1.5 give 1.
	 */
	private static double nearestLine(Grid g, int axis, double line, double v) {
		double best = line;
		for (var w : g.getDivisions(axis)) {
			line += w.getValue(Geometry.LU);
			if (Math.abs(line - v) < Math.abs(best - v))
				best = line;
		}
		return best;
	}
}
