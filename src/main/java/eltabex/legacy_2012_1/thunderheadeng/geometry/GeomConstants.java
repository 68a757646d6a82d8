package eltabex.legacy_2012_1.thunderheadeng.geometry;

// 2012.1 copy of the maker's GeomConstants: the same constants as the current class.
public class GeomConstants extends thunderheadeng.geometry.GeomConstants {
}
