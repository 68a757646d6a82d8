// Stand-in for the maker's thunderheadeng.scene3d interface IDisplayableGeomSrc: an object that hands display geometry to the renderer.
package thunderheadeng.scene3d.geom;

import thunderheadeng.geometry.AABox;

public interface IDisplayableGeomSrc {
    AABox getBounds();

    boolean isVisible();

    void setVisible(boolean visible);

    DisplayGeom getDisplayGeom(IDisplayProps props);
}
