// Stand-in for the maker's thunderheadeng.scene3d class GeomDisplay: a display of the geometry a source hands out (taken again on update).
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

public class GeomDisplay implements IDisplayable {
    private final INativeDisplayProps d_props;
    private final IDisplayableGeomSrc d_src;
    private DisplayGeom d_geom;
    private boolean d_visible = true;
    private boolean d_selected;

    public GeomDisplay(INativeDisplayProps props, IDisplayableGeomSrc src) {
        d_props = props;
        d_src = src;
        update();
    }

    /** Takes the source's current geometry (keeps the old one if the source hands out none). */
    public void update() {
        DisplayGeom geom = d_src.getDisplayGeom(d_props);
        if (geom != null)
            d_geom = geom;
    }

    public IDisplayableGeomSrc getSource() { return d_src; }
    public INativeDisplayProps getDisplayProps() { return d_props; }
    public DisplayGeom getGeom() { return d_geom; }

    @Override public boolean isVisible() { return d_visible; }
    @Override public void setVisible(boolean visible) { d_visible = visible; }
    @Override public boolean isSelected() { return d_selected; }
    @Override public void setSelected(boolean selected) { d_selected = selected; }

    @Override
    public AABox getBounds() {
        return d_geom == null || d_geom.node == null ? null : d_geom.getBounds();
    }
}
