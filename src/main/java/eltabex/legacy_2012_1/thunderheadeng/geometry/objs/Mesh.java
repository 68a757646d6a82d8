package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

// 2012.1 copy of the maker's Mesh: the current class.
public class Mesh extends thunderheadeng.geometry.objs.Mesh {
	static final long serialVersionUID = 1L;

	public Mesh(Point3d[] vertices, int[] indices, byte primtype) {
		super(vertices, indices, primtype);
	}
}
