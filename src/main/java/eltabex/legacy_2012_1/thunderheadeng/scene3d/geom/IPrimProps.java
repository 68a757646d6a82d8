package eltabex.legacy_2012_1.thunderheadeng.scene3d.geom;

// 2012.1 copy of the maker's IPrimProps: the properties a primitive is drawn with.
public interface IPrimProps {
	Object getMaterial();
}
