package eltabex.mv;

import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.view.SectionBox;
import eltabex.mv.displays.IPyroDisplayMgr;
import eltabex.mv.snappers.IGridSnapper;
import eltabex.mv.snappers.ISnapper;
import eltabex.mv.snappers.OriginSnapper;
import eltabex.mv.snappers.SnapToGrid;
import eltabex.mv.tools.IPyroFunc;
import eltabex.mv.tools.IPyroTool;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolFunction;
import thunderheadeng.scene3d.navtools.MultiFunc;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickConfig;
import thunderheadeng.scene3d.picking.IPickRoot;
import thunderheadeng.scene3d.picking.IPickSession;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.OrthoSnap;
import thunderheadeng.scene3d.picking.PolarSnap;
import thunderheadeng.util.Predicates;

public class PyroPickRoot implements IPickRoot {
	private final PyroMod d_domain;
	private final ModelView d_mv;
	
	public PyroPickRoot(PyroMod domain, ModelView mv) {
		d_domain = domain;
		d_mv = mv;
	}
	
	@Override
	public IPickSession beginPicking() {		
		 return new Session();
	}
	
	private class Session implements IPickSession {
		private final boolean d_wireframe;
		private final Camera d_camera;
		
		public Session() {
			d_wireframe = d_mv.getCurrentRenderOptions().get(ISceneRenderOptions.DRAW_WIREFRAME);
			d_camera = d_mv.getMainView().getCamera();
		}

		private class GeomConfig implements IPickConfig {
			@Override
			public ConvexHull getClippingRegion() {
				// Geoms are conditionally picked depending on whether they're
				// being drawn in the viewer or not.
				return d_mv.getClipManager().getClipRegion();
			}
		}
		
		private class InfiniteConfig implements IPickConfig {
			@Override
			public ConvexHull getClippingRegion() {
				// Return an empty convex hull. It's as if there's no clipping region,
				// and this takes the pick above any clipped geoms so that they can
				// always be deselected.
				return new ConvexHull();
			}
		}
		
		@Override
		public boolean isVisible(IPickConfig config, Object o) {
			
			if (d_mv.getManipMgr().isManipulating() &&
					(o instanceof IHandle || 
					d_mv.getManipMgr().isManipulating(o)))
				return false;
			
			if (o instanceof IDisplayableGeomSrc) {
				boolean enabled = !(o instanceof IPyroObject) || ((IPyroObject) o).isEnabled();
				IDisplayableGeomSrc src = (IDisplayableGeomSrc) o;
				return (
						src.isVisible() &&
						enabled &&
						!d_mv.getDisplayManager().d_dispFilter.filter(o))
						||
						d_domain.getSelectionModel().isSelected(src);
			}
			else if (o instanceof ISnapConstraint) {
				// Snap constraints being manipulated are filtered out above.
				return true;

			}
			else
				return true;
		}

		@Override
		public IPickConfig[] getPickConfigs() {
			return new IPickConfig[]{new GeomConfig(), new InfiniteConfig()};
		}
		
		/*******************************************************************
		 * {@inheritDoc}
		 * <p>
		 * This is one of the most important implementations of this interface.
		 * The meat of it is in delegating to the domain's internal grid. Before
		 * we can do that, however, we must perform a little preprocessing.
		 */
		@Override
		public void find(IPickConfig config, ITest<AABox> test,
				IResult<IPickable> result) {
			// Constructs a filter for clipped objects such as finite snap points
			// and objects of the clipped display managers.
			Predicate<Object> clipFilter = Predicates.alwaysFalse();
			for (IPyroDisplayMgr<?> mgr : d_mv.getClipManager().getClippedDisplayMgrs())
				clipFilter = Predicates.or(clipFilter, mgr.getObjFilter().toArbitraryPredicate());
			
			Predicate<Object> finiteSnapper = o -> o instanceof ISnapper &&
					!isInfiniteSnapper((ISnapper) o);
					
			clipFilter = Predicates.or(clipFilter, finiteSnapper);
			final Predicate<Object> clipFilterFinal = clipFilter;
			
			final IResult<IDisplayableGeomSrc> fresult;
			if (config instanceof GeomConfig) {
				// In this configuration, only clipped objects are picked.
				// An exception is made for vents: when a vent has a GeomDisplay
				// representation with a pickable source, that source is picked
				// in place of the vent.
				final IResult<IPickable> baseResult = result;
				
				fresult = new IResult<IDisplayableGeomSrc>() {
					@Override
					public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
						if (obj instanceof IPickable && clipFilterFinal.test(obj)) {
							IPickable pobj = (IPickable) obj;
							if (pobj instanceof Vent) {
								for (IDisplayable display : d_mv.getDisplayManager().getDisplayObjs((Vent) obj)) {
									if (display instanceof GeomDisplay && ((GeomDisplay) display).getSource() instanceof IPickable) {
										pobj = (IPickable) ((GeomDisplay) display).getSource();
										// The display representation of the Vent takes the intersection.
										break;
									}
								}
							}
							baseResult.mark(pobj, ctmt);
						}
					}
				};
			}
			else {
				// In this config, only unclipped objects are picked.
				// This configuration is used to perform picking above any clipped
				// object in order to be able to pick some infinite object, 
				// such as a grid, or deselect something.
				// Additionally we look for snaps that are aligned with the current
				// action being performed. Ortho snap creates snaps along the
				// current tool's snap basis' ortho directions. We look for polar
				// snaps only with an orthographic camera.
				findAdditionalSnaps(test, result);
				
				final IResult<IPickable> baseResult = result;
				
				fresult = new IResult<IDisplayableGeomSrc>() {
					@Override
					public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
						if (obj instanceof IPickable && !clipFilterFinal.test(obj))
							baseResult.mark((IPickable) obj, ctmt);
					}
				};
			}
			
			d_domain.getGeomLocator().find(test, fresult, true);
		}
		
		private boolean isInfiniteSnapper(ISnapper obj) {
			// A rather primitive way of doing this.
			return obj instanceof SnapToGrid || obj instanceof OriginSnapper;

		}

		
		private void findAdditionalSnaps(ITest<AABox> test, IResult<IPickable> result) {
			// Find snapping geometry.
			boolean polarEnabled = d_camera instanceof OrthoCamera && d_mv.getManipMgr().isManipulating() == false;
			boolean orthoEnabled = true;
			if (polarEnabled || orthoEnabled) {
				// Get the angle snap basis. Return if none.
				Tool currTool = d_mv.getToolManager().getCurrentTool();
				Point3d angleSnapBasis = getAngleSnapBasis(currTool);
				if (angleSnapBasis != null) {
					if (orthoEnabled) {
						OrthoSnap os = new OrthoSnap(angleSnapBasis);
						result.mark(os, Containment.INTERSECTS);
					}
					
					if (polarEnabled) {
						// We have to pick a polar axis. For orthographic views we
						// use the view vector for axis, right for reference vector. 
						// Otherwise we use the Z axis.
						Vector3d axis, ref;
						if (d_camera instanceof OrthoCamera) {
							OrthoCamera c = (OrthoCamera) d_camera;
							axis = c.getViewVector();
							axis.normalize();
							axis.negate();
							ref = c.getRightVector();
							ref.normalize();
						}
						else {
							axis = GeomConstants.VEC3D_ZPOS;
							ref = GeomConstants.VEC3D_XPOS;
						}
						PolarSnap ps = new PolarSnap(angleSnapBasis, axis, ref, Math.toRadians(15));
						result.mark(ps, Containment.INTERSECTS);
					}
				}
			}
		}

		@Override
		public void pickPoints(IPickable obj, IIsectCollector isects,
				IIsectFilter filter, Point3d rayBegin, Point3d rayEnd,
				Vector3d rayDirN, ITest<AABox> tester) {
			
			obj.pickPoints(isects, filter, rayBegin, rayEnd, rayDirN, tester);
		}

		@Override
		public void pickBox(IPickable obj, IBoxCollector result,
				IIsectFilter filter, ConvexHull region) {
			obj.pickBox(result, filter, region);
		}

		@Override
		public boolean isWireframe(IPickConfig config, Object o) {
			if (o instanceof IHandle)
				return false;
			return d_wireframe ||
					(o instanceof IObstruction && ((IObstruction) o).getOptions(32)) ||
					(o instanceof Vent && ((Vent) o).getOptions(1)) ||
					(o instanceof SectionBox); //ensures we see through box from outside
		}
		
		@Override
		public int compare(Object o1, Object o2) {
			return getClassPreference(o1) - getClassPreference(o2);
		}

		@Override
		public boolean isOcclusionTarget(Object o) {
			if (o instanceof IGridSnapper)
				// Grid snappers are only occluded in perspective views.
				return d_camera instanceof PerspectiveCamera;
			else
				return !(o instanceof ISnapper || o instanceof ISnapConstraint);
		}
		
		@Override
		public boolean isOcclusionSource(Object o) {
			return 
				(
				     !d_mv.getManipMgr().isManipulating() || d_mv.getManipMgr().getCurrentManipObj() != o
				) &&
				!d_mv.getTransformMgr().isTransforming(o) &&
				!(o instanceof IHandle) &&
				isOccluder(o);
		}

		private boolean isOccluder(Object o) {
			return TVEntryPoints.ep(o).isOccluder(d_domain, o);
		}
	}
	
	/***********************************************************************
	 * Returns a basis point suitable for causing angular snapping based on
	 * the specified tool. If none is suitable, null is returned.
	 **********************************************************************/
	private static Point3d getAngleSnapBasis(Tool currTool) {
		if (currTool instanceof IPyroTool)
			return ((IPyroTool) currTool).getAngledSnapBasis();
		else if (currTool instanceof CursorTool) {
			IPyroFunc pfunc = getPyroFunc((CursorTool) currTool);
			if (pfunc != null)
				return pfunc.getAngledSnapBasis((CursorTool) currTool);
		}
		return null;
	}
	
	private static IPyroFunc getPyroFunc(CursorTool tool) {
		IToolFunction<CursorTool> func = tool.getFunction();
		if (func instanceof IPyroFunc)
			return (IPyroFunc) func;
		else if (func instanceof MultiFunc) {
			MultiFunc mf = (MultiFunc) func;
			func = mf.getActiveFunc(tool);
			if (func instanceof IPyroFunc)
				return (IPyroFunc) func;
		}
		return null;
	}
	
	//the lower the return value, the more likely we are to select that
	//in a tie
	private static int getClassPreference(Object obj) {
		if (obj instanceof IHandle)
			return 0;
		if (obj instanceof HvacNode)
			return 1;
		//prefer FlowMeasurer over Vent since they both live on vents
		if (obj instanceof FlowMeasurer)
			return 2;
		if (obj instanceof Vent)
			return 3;
		if (obj instanceof IHole)
			return 4;
		else
			return 5;
	}
}
