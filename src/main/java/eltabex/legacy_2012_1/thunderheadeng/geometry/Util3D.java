package eltabex.legacy_2012_1.thunderheadeng.geometry;

// 2012.1 copy of the maker's Util3D: the same helpers as the current class.
public class Util3D extends thunderheadeng.geometry.Util3D {
}
