// Stand-in for the maker's thunderheadeng.scene3d interface IPickSession: finds, filters and orders the candidates of one pick.
package thunderheadeng.scene3d.picking;

import java.util.Comparator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

public interface IPickSession extends Comparator<Object> {
    /** The passes, tried in order until one hits. */
    IPickConfig[] getPickConfigs();

    void find(IPickConfig config, ITest<AABox> test, IResult<IPickable> result);

    boolean isVisible(IPickConfig config, Object o);

    void pickPoints(IPickable obj, IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Point3d rayEnd,
                    Vector3d rayDirN, ITest<AABox> tester);

    void pickBox(IPickable obj, IBoxCollector result, IIsectFilter filter, ConvexHull region);

    boolean isWireframe(IPickConfig config, Object o);

    /** Of two equally near hits the lower one wins. */
    @Override
    int compare(Object o1, Object o2);

    boolean isOcclusionTarget(Object o);

    boolean isOcclusionSource(Object o);
}
