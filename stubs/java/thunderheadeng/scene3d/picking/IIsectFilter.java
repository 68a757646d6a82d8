// Stand-in for the maker's thunderheadeng.scene3d interface IIsectFilter: which objects a pick may report.
package thunderheadeng.scene3d.picking;

@FunctionalInterface
public interface IIsectFilter {
    boolean accept(Object o);
}
