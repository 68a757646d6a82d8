package eltabex.mv.snappers;

import javax.vecmath.Point3d;

import thunderheadeng.gui.Modifiable;

/**
 * The sketch grid: snaps X and Y to multiples of its spacing (saved with the model).
 */
public class SnapToGrid implements IGridSnapper, Modifiable {
	private double d_spacing;
	private boolean d_modified;

	public SnapToGrid(double spacing) {
		d_spacing = spacing;
	}

	public double getSpacing() {
		return d_spacing;
	}

	public void setSpacing(double spacing) {
		if (spacing == d_spacing)
			return;
		d_spacing = spacing;
		d_modified = true;
	}

	@Override
	public Point3d snap(Point3d p) {
		return new Point3d(Math.round(p.x / d_spacing) * d_spacing, Math.round(p.y / d_spacing) * d_spacing, p.z);
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
	}
}
