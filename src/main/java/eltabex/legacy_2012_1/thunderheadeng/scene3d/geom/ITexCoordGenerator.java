package eltabex.legacy_2012_1.thunderheadeng.scene3d.geom;

import java.util.List;

import javax.vecmath.Point2d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IFace;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPolygon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Mesh;

import thunderheadeng.geometry.objs.elem.IElemSource;

// 2012.1 copy of the maker's ITexCoordGenerator: makes the texture coordinates of polygons and face meshes.
public interface ITexCoordGenerator {
	/** @return the current texture coordinate source this generator becomes */
	IElemSource<Point2d> fromLegacy(LegacyDictionary_2012_1 dict);

	void generate(int primIx, IPolygon face, IPrimProps props, List<Point2d> texuv);

	void generate(int primIx, IFace face, IPrimProps props, Mesh tmesh, List<Point2d> texuv);
}
