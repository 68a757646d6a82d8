// Stand-in for the maker's thunderheadeng.scene3d interface IPropsSrc: marks a source of primitive properties (e.g. clipping caps).
package thunderheadeng.scene3d.geom;

public interface IPropsSrc {
}
