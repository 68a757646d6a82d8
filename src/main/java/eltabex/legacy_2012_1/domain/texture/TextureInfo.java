/*
 * Serializable size that one texture image covers, defaulting to 1 by 1; each getter wraps the
 * stored double in a new UnitDouble in Geometry.LU.
 */
package eltabex.legacy_2012_1.domain.texture;

import java.io.Serializable;

import eltabex.geom.Geometry;

import thunderheadeng.units.UnitDouble;

/**
 * 2012.1 texture of a surface: the size one image covers.
 */
public class TextureInfo implements Serializable {
	static final long serialVersionUID = 1L;
	private double d_width = 1;
	private double d_height = 1;

	public UnitDouble getWidth() {
		return new UnitDouble(d_width, Geometry.LU);
	}

	public UnitDouble getHeight() {
		return new UnitDouble(d_height, Geometry.LU);
	}
}
