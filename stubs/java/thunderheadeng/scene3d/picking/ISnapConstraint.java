// Stand-in for the maker's thunderheadeng.scene3d interface ISnapConstraint: a pickable guide that pointer positions snap onto.
package thunderheadeng.scene3d.picking;

public interface ISnapConstraint extends IPickable {
}
