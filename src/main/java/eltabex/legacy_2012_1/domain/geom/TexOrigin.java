package eltabex.legacy_2012_1.domain.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;

import eltabex.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;

import thunderheadeng.units.UnitPoint3D;

/**
 * 2012.1 texture origin: a point, either in world coordinates or relative to
 * the minimum corner of the textured geometry.
 */
public class TexOrigin implements Serializable {
	static final long serialVersionUID = 1L;
	private double d_x, d_y, d_z;
	private boolean d_relative;

	public UnitPoint3D getWorld(IGeom geom) {
		Point3d p = new Point3d(d_x, d_y, d_z);
		if (d_relative)
			p.add(geom.getBounds().getMin());
		return new UnitPoint3D(p.x, p.y, p.z, Geometry.LU);
	}
}
