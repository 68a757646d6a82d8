package eltabex.mv.displays;

import java.util.List;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.scene3d.geom.IPropsSrc;

/**
 * The region the model view clips its display managers' objects to; an empty
 * hull (the whole space) as long as no section box limits it.
 */
public class ClippingManager {
    private static final IPropsSrc CAP_PROPS = new IPropsSrc() {};
    private final List<IPyroDisplayMgr<?>> d_clipped;
    private final ConvexHull d_region = new ConvexHull();

    public ClippingManager(List<IPyroDisplayMgr<?>> clipped) {
        d_clipped = clipped;
    }

    public ConvexHull getClipRegion() {
        return d_region;
    }

    public List<IPyroDisplayMgr<?>> getClippedDisplayMgrs() {
        return d_clipped;
    }

    /** Properties the clipping caps are drawn with. */
    public IPropsSrc getClipProps() {
        return CAP_PROPS;
    }
}
