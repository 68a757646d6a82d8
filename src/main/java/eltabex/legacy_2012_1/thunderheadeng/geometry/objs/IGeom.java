package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

// 2012.1 copy of the maker's IGeom: the current interface.
public interface IGeom extends thunderheadeng.geometry.objs.IGeom {
}
