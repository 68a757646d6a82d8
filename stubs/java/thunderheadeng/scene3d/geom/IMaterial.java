// Stand-in for the maker's thunderheadeng.scene3d interface IMaterial: marks an object (a surface) that display geometry is drawn with.
package thunderheadeng.scene3d.geom;

public interface IMaterial {
}
