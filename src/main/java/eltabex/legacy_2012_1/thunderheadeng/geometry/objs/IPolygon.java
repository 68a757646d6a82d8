package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

// 2012.1 copy of the maker's IPolygon: a planar polygon made of point loops.
public interface IPolygon {
	Vector3d getNormal();

	int getNumLoops();

	int getNumPoints(int loop);

	Point3d getPoint(int loop, int ix);
}
