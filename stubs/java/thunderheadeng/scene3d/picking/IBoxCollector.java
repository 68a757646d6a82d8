// Stand-in for the maker's thunderheadeng.scene3d interface IBoxCollector: receives the objects a box pick holds or crosses.
package thunderheadeng.scene3d.picking;

import thunderheadeng.geometry.search.Containment;

@FunctionalInterface
public interface IBoxCollector {
    void add(Object obj, Containment ctmt);
}
