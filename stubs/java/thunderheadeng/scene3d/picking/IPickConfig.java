// Stand-in for the maker's thunderheadeng.scene3d interface IPickConfig: one picking pass, with the region hits must lie in.
package thunderheadeng.scene3d.picking;

import thunderheadeng.geometry.ConvexHull;

public interface IPickConfig {
    ConvexHull getClippingRegion();
}
