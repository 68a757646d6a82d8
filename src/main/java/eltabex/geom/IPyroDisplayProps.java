package eltabex.geom;

import java.util.function.Predicate;

import eltabex.domain.GridMergeUtil;
import eltabex.domain.geom.IHole;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.mv.displays.ClippingManager;

import thunderheadeng.scene3d.geom.IDisplayProps;

/**
 * Display settings that EltaBex objects read when they build their display geometry.
 */
public interface IPyroDisplayProps extends IDisplayProps
{
   /** @return the clipping of the view, or null */
   ClippingManager getClippingManager();

   /** @return the rasterization to show obstructions with, or null for the real shapes */
   FDSRasterization getRasterizer();

   /** @return accepts the holes that are cut out of obstructions */
   Predicate<IHole> getHoleFilter();

   boolean getVentOrientVisible();

   /** @return the boundaries enclosing all enabled meshes */
   GridMergeUtil.MergeResult getMergedMeshes();
}
