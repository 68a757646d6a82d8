// Stand-in for the maker's thunderheadeng.scene3d interface IPickRoot: what the view asks, on a click, for the objects it may pick.
package thunderheadeng.scene3d.picking;

public interface IPickRoot {
    IPickSession beginPicking();
}
