// Stand-in for the maker's thunderheadeng.scene3d interface IDisplayProps: the tolerances display geometry is built with.
package thunderheadeng.scene3d.geom;

public interface IDisplayProps {
    double getCurveError();

    double getFaceError();
}
