package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

// 2012.1 copy of the maker's IFace: a face of a geometry, drawn as a triangle mesh.
public interface IFace {
}
