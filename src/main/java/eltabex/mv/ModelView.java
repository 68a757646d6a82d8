/*
 * Builds the model's viewing panel around one SceneView. The constructor connects the display
 * manager, clipping manager, cameras, painters, pick root and click handler, then registers for
 * model events and color changes. Model events arrive in update, which has GeomDisplayMgr refresh
 * the displays in d_scene (the same set the SceneView draws), refits after a model change and
 * repaints. The View menu actions built by toggle, gridAction and action call back into this
 * class. The selected grid action sets how getSnappedPointer snaps, and two painters draw grids
 * under the displays and an overlay over them.
 */
package eltabex.mv;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.EltaBexColors;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.IPyroObject;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewMode;
import eltabex.mv.displays.ClippingManager;
import eltabex.mv.displays.DisplayFilter;
import eltabex.mv.displays.GeomDisplayMgr;
import eltabex.mv.displays.IPyroDisplayMgr;
import eltabex.mv.snappers.ISnapper;
import eltabex.mv.snappers.MeshSnapper;
import eltabex.mv.snappers.OriginSnapper;
import eltabex.mv.snappers.SnapToGrid;
import eltabex.mv.tools.IPyroFunc;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.MutuallyExclusiveAction;
import thunderheadeng.gui.colorscheme.ColorScheme;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.nativebuffered.SceneView;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.util.Disposable;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/**
 * The 3D and 2D view of the model: the displays of the model's objects
 * (GeomDisplayMgr) on the renderer, the camera of each mode, the grid, snapping
 * and display options of the View menu; a click selects what PyroPickRoot picks.
 */
public class ModelView implements IEventObserver, Disposable {
	private final PyroMod d_mod;
	private final SceneView d_view = new SceneView();
	private final JPanel d_panel = new JPanel(new BorderLayout());
	/**
	 * Identity-based set of the displays that are drawn: GeomDisplayMgr fills it for the NORMAL
	 * render target and the SceneView reads it through a supplier.
	 */
	private final Collection<IDisplayable> d_scene = new LinkedIdentityHashSet<>();
	private final PyroNativeProps d_nprops = new PyroNativeProps();
	/**
	 * The lambda defers getDisplayManager until the grid bounds are needed, because d_geomMgr is
	 * only assigned later in the constructor and an eager call would return null.
	 */
	private final PyroDrawProps d_drawProps = new PyroDrawProps(d_nprops, () -> this.getDisplayManager().getGridBoundaries());
	private final DisplayFilter d_filter = new DisplayFilter();
	private final GeomDisplayMgr d_geomMgr;
	private final ClippingManager d_clipMgr;
	private final ManipMgr d_manipMgr = new ManipMgr();
	private final TransformMgr d_transformMgr = new TransformMgr();
	private final ToolMgr d_toolMgr = new ToolMgr();
	/**
	 * The spacing is kept in meters, as editSnapSize converts to and from SI.METER.
	 */
	private final SnapToGrid d_sketchGrid = new SnapToGrid(PyroPrefs.getDouble(PyroPrefs.DefaultSnapSpacing));
	private final Camera d_camera3D = new PerspectiveCamera();
	private final Camera d_camera2D = new OrthoCamera();
	private ViewMode d_mode = ViewMode.MV_3D;
	private Color d_gridColor = Color.GRAY;

	/**
	 * Holds one action per DisplayFilter.Kind, in values() order; setFilterProps relies on that
	 * index alignment.
	 */
	private final List<BooleanAction> d_clipFilterActions = new ArrayList<>();
	/**
	 * The callback does nothing here, but the toggle wrapper still repaints on each change.
	 */
	private final BooleanAction d_showBGImagesAction = toggle("Show Background Images", true, s -> {});
	private final BooleanAction d_useSVNavAction = toggle("Use Smokeview-like Navigation",
			PyroPrefs.getBoolean(PyroPrefs.UseSVNavProp), s -> updateNav());
	private final BooleanAction d_cutHolesAction = toggle("Cut Holes", PyroPrefs.getBoolean(PyroPrefs.PREF_CUT_HOLES), this::cutHoles);
	/**
	 * Has to be declared before the three grid actions, because field initializers run in textual
	 * order and gridAction passes this list to each new action; declared later, it would still be
	 * null.
	 */
	private final List<MutuallyExclusiveAction> d_gridGroup = new ArrayList<>();
	private final MutuallyExclusiveAction d_noGridAction = gridAction("No Snap Grid");
	private final MutuallyExclusiveAction d_sketchGridAction = gridAction("Sketch Snap Grid");
	private final MutuallyExclusiveAction d_modelGridsAction = gridAction("Snap to Model Grids");
	private final guiAction d_editSnapSizeAction = action(Intl.intl("Edit Snap Size") + "...", this::editSnapSize);
	private final BooleanAction d_showOriginAction = toggle("Show Origin", PyroPrefs.getBoolean(PyroPrefs.ShowOriginProp), s -> {});
	private final BooleanAction d_showGuidesAction = toggle("Show Guides", PyroPrefs.getBoolean(PyroPrefs.ShowGuidesProp), s -> {});
	private final BooleanAction d_showPointerAction = toggle("Show Pointer", PyroPrefs.getBoolean(PyroPrefs.ShowSystemMouseProp), s -> {});
	/**
	 * Re-aims the camera from the mode's default direction before fitting, while Fill View below
	 * fits without turning the camera.
	 */
	private final guiAction d_resetToAllAction = action(Intl.intl("Reset View to All"), () -> {
		setCameraDirection();
		d_view.fit(getAllBounds());
	});
	private final guiAction d_resetToSelectedAction = action(Intl.intl("Reset View to Selected"), this::resetToSelected);
	private final guiAction d_fillViewAction = action(Intl.intl("Fill View"), () -> d_view.fit(getAllBounds()));

	public ModelView(PyroMod mod, EltaBexColors colors) {
		d_mod = mod;
		// The cut-holes preference is copied into d_drawProps before those props are handed to
		// GeomDisplayMgr.
		d_drawProps.setCutHoles(d_cutHolesAction.isSelected());
		// Only RenderTarget.NORMAL maps to d_scene; every other target gets Optional.empty().
		d_geomMgr = new GeomDisplayMgr(mod, this, t -> t == IPyroDisplayMgr.RenderTarget.NORMAL ? Optional.of(d_scene)
				: Optional.empty(), d_drawProps, d_filter, o -> true);
		d_clipMgr = new ClippingManager(List.of(d_geomMgr));
		d_drawProps.setClippingManager(d_clipMgr);
		// The sketch grid starts selected, although gridAction creates every grid action
		// unselected.
		d_sketchGridAction.setSelected(true);
		// Each filter action starts shown, sets its kind in d_filter and asks the display manager
		// to update visibility; the loop variable is a fresh effectively-final value each pass, so
		// each lambda keeps its own kind.
		for (DisplayFilter.Kind kind : DisplayFilter.Kind.values())
			d_clipFilterActions.add(toggle(String.format(Intl.intl("Show %s"), kind.label), true, s -> {
				d_filter.setShown(kind, s);
				d_geomMgr.updateVisibility();
			}));

		// Default eyes: the 3D eye at (-10,-15,10) looks at the origin with z up, and the 2D eye
		// looks down from z=10 with y up; setCameraDirection repeats these offsets, so change them
		// together.
		d_camera3D.lookAt(new Point3d(-10, -15, 10), new Point3d(), new Vector3d(0, 0, 1));
		d_camera2D.lookAt(new Point3d(0, 0, 10), new Point3d(), new Vector3d(0, 1, 0));
		d_view.setCamera(d_camera3D);
		// The supplier hands over the live set, so displays added later are drawn without another
		// call.
		d_view.setDisplays(() -> d_scene);
		d_view.setOptions(this.getCurrentRenderOptions());
		d_view.setPickRoot(new PyroPickRoot(mod, this));
		d_view.setClickHandler(this::clicked);
		// drawGrids is registered with true and drawOverlay with false; their doc comments place
		// them under and over the displays.
		d_view.addPainter(this::drawGrids, true);
		d_view.addPainter(this::drawOverlay, false);
		d_panel.add(d_view, BorderLayout.CENTER);
		// dispose removes these same two observers.
		mod.getEvents().addObserver(this);
		mod.getEvents().addObserver(d_nprops);
		// Applies the current scheme once, then follows later scheme changes.
		setColors(colors.getCurrentColorScheme());
		colors.addColorChangedListener(this::setColors);
		// Runs last so the navigation matches the camera and the preference set above.
		updateNav();
	}

	/**
	 * Translates the label, runs the callback and then repaints, so the repaint sees the state the
	 * callback just set.
	 */
	private BooleanAction toggle(String name, boolean selected, Consumer<Boolean> changed) {
		return new BooleanAction(Intl.intl(name), selected) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void selectionChanged(boolean s) {
				changed.accept(s);
				d_view.repaint();
			}
		};
	}

	/**
	 * Keeps the base class's selection handling by calling super first, then repaints so grids and
	 * the snapped pointer redraw.
	 */
	private MutuallyExclusiveAction gridAction(String name) {
		return new MutuallyExclusiveAction(Intl.intl(name), false, d_gridGroup) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void selectionChanged(boolean selected) {
				super.selectionChanged(selected);
				d_view.repaint();
			}
		};
	}

	/**
	 * Unlike toggle and gridAction, uses the name as given, so callers pass text already run
	 * through Intl.
	 */
	private static guiAction action(String name, Runnable run) {
		return new guiAction(name) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				run.run();
			}
		};
	}

	/**
	 * Copies the view's three colors and the grid color used by drawGrids from the scheme and
	 * repaints, since the scheme can change while the view is shown.
	 */
	private void setColors(ColorScheme s) {
		d_view.background = s.getColor("background", d_view.background);
		d_view.foreground = s.getColor("foreground", d_view.foreground);
		d_view.selection = s.getColor("selection", d_view.selection);
		d_gridColor = s.getColor("grid", d_gridColor);
		d_view.repaint();
	}

	/** Rebuilds the displays of the whole model and fits the view to it. */
	public void reset() {
		// Materials are removed and re-added before the displays are rebuilt.
		d_nprops.removeAllMats(d_mod);
		d_nprops.addAllMats(d_mod);
		d_geomMgr.removeAll();
		d_geomMgr.addAll();
		// Reuses Reset View to All; its action ignores the event, so null is passed.
		d_resetToAllAction.actionPerformed(null);
	}

	public JPanel getViewComponent() { return d_panel; }
	/**
	 * This and getMainView return the same SceneView.
	 */
	public SceneView getRenderComp() { return d_view; }
	public SceneView getMainView() { return d_view; }
	public ClippingManager getClipManager() { return d_clipMgr; }
	public GeomDisplayMgr getDisplayManager() { return d_geomMgr; }
	public ManipMgr getManipMgr() { return d_manipMgr; }
	public TransformMgr getTransformMgr() { return d_transformMgr; }
	public ToolMgr getToolManager() { return d_toolMgr; }

	/** Shows the model from above with the parallel camera (2D) or in perspective (3D); kept as the active view's mode. */
	public void setMode(ViewMode mode) {
		// Modes that are not model views are ignored, which leaves the camera and the active view
		// unchanged.
		if (!mode.isModelView)
			return;
		d_mode = mode;
		// Each mode keeps its own camera, so switching back restores where that camera last was.
		d_view.setCamera(mode == ViewMode.MV_2D ? d_camera2D : d_camera3D);
		// Must follow the assignment of d_mode, because navOf reads it.
		updateNav();
		d_mod.getViews().getActiveView().setViewMode(mode);
	}

	public void setView(CameraState cstate, View.NavTool ntool) {
		// setMode runs first so that getCamera returns the camera of the saved mode before the
		// saved eye, target and up are applied to it.
		setMode(cstate.getViewMode());
		d_view.getCamera().lookAt(cstate.getEye(), cstate.getTarget(), cstate.getUp());
		// ORBIT becomes the mode's own navigation (pan in 2D, Smokeview or orbit in 3D), and any
		// other tool becomes PAN.
		d_view.setNav(ntool == View.NavTool.ORBIT ? navOf() : SceneView.Nav.PAN);
		d_view.repaint();
	}

	/**
	 * In 2D the view always pans; in 3D the Smokeview toggle chooses between Smokeview and orbit.
	 */
	private SceneView.Nav navOf() {
		if (d_mode == ViewMode.MV_2D)
			return SceneView.Nav.PAN;
		return d_useSVNavAction.isSelected() ? SceneView.Nav.SMOKEVIEW : SceneView.Nav.ORBIT;
	}

	private void updateNav() {
		d_view.setNav(navOf());
	}

	/** Looks at the camera's target from the default direction of the mode. */
	private void setCameraDirection() {
		Camera c = d_view.getCamera();
		// Keeps the target and moves the eye to the default offset from it; for example, target
		// (2,3,0) in 3D gives eye (-8,-12,10).
		Point3d t = c.getTarget(), eye = new Point3d(t);
		eye.add(c == d_camera2D ? new Point3d(0, 0, 10) : new Point3d(-10, -15, 10));
		c.lookAt(eye, t, c == d_camera2D ? new Vector3d(0, 1, 0) : new Vector3d(0, 0, 1));
	}

	/** Bounds of the visible displays and of the meshes. */
	private AABox getAllBounds() {
		// Starts from an empty box and skips hidden displays; the grid boundary boxes are always
		// added, so meshes count even when they have no visible display.
		AABox box = new AABox();
		for (IDisplayable d : d_scene)
			if (d.isVisible())
				box = box.union(d.getBounds());
		// Merged mesh bounds from the display manager, also drawn by drawGrids.
		for (AABox b : d_geomMgr.getGridBoundaries().getBoxes())
			box = box.union(b);
		return box;
	}

	private void cutHoles(boolean cut) {
		// Updates the draw props, passes the choice to the model's geometry searches, then has
		// every display updated so that the new setting takes effect.
		d_drawProps.setCutHoles(cut);
		d_mod.updateGeomSearchesEnabled(cut);
		d_geomMgr.updateAll();
	}

	private void resetToSelected() {
		setCameraDirection();
		AABox box = new AABox();
		for (Object o : d_mod.getSelectionModel().getSelected())
			for (IDisplayable d : d_geomMgr.getDisplayObjs(o))
				box = box.union(d.getBounds());
		// When the selection is empty or has no displays, the box stays empty and the view fits
		// everything instead.
		d_view.fit(box.isEmpty() ? getAllBounds() : box);
	}

	private void clicked(Object picked, MouseEvent e) {
		// ToolMgr always holds a CursorTool, so each click reaches SelectFunc through it.
		Tool tool = d_toolMgr.getCurrentTool();
		if (tool instanceof CursorTool)
			((CursorTool) tool).clicked(picked, e);
	}

	/** Selects the object a click picked; ctrl-click adds or removes it, a click on nothing clears the selection. */
	private class SelectFunc implements IPyroFunc {
		@Override
		public void clicked(CursorTool tool, Object picked, MouseEvent e) {
			// The pick is either a model object or a display; a display is mapped back to its
			// object, which may give null.
			Object obj = picked instanceof IPyroObject ? picked : d_geomMgr.getDisplayedObj(picked);
			// Insertion order keeps the order in which objects were selected.
			Set<Object> sel = new LinkedHashSet<>();
			// Ctrl-click toggles the object in the current selection: with {A,B}, clicking B gives
			// {A} and clicking C gives {A,B,C}; a ctrl-click on nothing leaves the selection
			// unchanged.
			if (e.isControlDown()) {
				sel.addAll(d_mod.getSelectionModel().getSelected());
				if (obj != null && !sel.remove(obj))
					sel.add(obj);
			}
			else if (obj != null)
				sel.add(obj);
			d_mod.getSelectionModel().setSelected(sel);
		}

		@Override
		public Point3d getAngledSnapBasis(CursorTool tool) {
			return null;
		}
	}

	public ISceneRenderOptions getCurrentRenderOptions() {
		return new ISceneRenderOptions() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> T get(TypedProp<T> opt) {
				// Read at each call, so the wireframe choice follows the current mode and
				// preference; every option other than DRAW_WIREFRAME returns its default.
				return opt != DRAW_WIREFRAME ? opt.defVal : (T) Boolean.valueOf(PyroPrefs.getBoolean(
						d_mode == ViewMode.MV_2D ? PyroPrefs.DrawWireframeProp2D : PyroPrefs.DrawWireframeProp3D));
			}
		};
	}

	/** The object being dragged by a handle of the view, if any. */
	public static class ManipMgr {
		private Object d_obj;

		public boolean isManipulating() { return d_obj != null; }
		/**
		 * Compares by identity; a null argument returns false because d_obj must be non-null
		 * first.
		 */
		public boolean isManipulating(Object o) { return d_obj != null && d_obj == o; }
		public Object getCurrentManipObj() { return d_obj; }
	}

	/** The objects being moved, rotated or scaled in the view. */
	public static class TransformMgr {
		private final Set<Object> d_objs = new LinkedHashSet<>();

		public boolean isTransforming(Object o) { return d_objs.contains(o); }
	}

	/** The tool that handles clicks in the view (selection). */
	public class ToolMgr {
		/**
		 * ToolMgr is an inner class because SelectFunc uses the enclosing view's model and display
		 * manager.
		 */
		private final Tool d_current = new CursorTool(new SelectFunc());

		public Tool getCurrentTool() { return d_current; }
	}

	@Override
	public void update(Events events) {
		// Displays are updated first so that a refit below measures the changed scene.
		d_geomMgr.processEvents(events, new IPyroDisplayMgr.EventResult());
		// Refits only when PyroMod reports EVT_MODEL_CHANGED; other events just repaint.
		if (events.getEvents(PyroMod.class).hasChangedObjs(PyroMod.EVT_MODEL_CHANGED))
			d_view.fit(getAllBounds());
		d_view.repaint();
	}

	@Override
	public void acquire() {
	}

	@Override
	public void release() {
		dispose();
	}

	@Override
	public void dispose() {
		// Removes both observers added by the constructor.
		d_mod.getEvents().removeObserver(this);
		d_mod.getEvents().removeObserver(d_nprops);
	}

	public SnapToGrid getSketchGrid() { return d_sketchGrid; }
	public double getSketchGridSpacing() { return d_sketchGrid.getSpacing(); }

	public void setSketchGridSpacing(double spacing) {
		// Repaints so that the 2D grid lines move to the new spacing.
		d_sketchGrid.setSpacing(spacing);
		d_view.repaint();
	}

	/** @return 0 no snapping, 1 the sketch grid, 2 the model's grids */
	public int getCurrentSnapper() {
		// Returns the index of the first selected grid action, or 0 when none is selected, which
		// reads the same as no snapping.
		for (int i = 0; i < d_gridGroup.size(); i++)
			if (d_gridGroup.get(i).isSelected())
				return i;
		return 0;
	}

	public void setActiveSnapper(int ix) {
		// ix must be a valid index into d_gridGroup, otherwise List.get throws.
		d_gridGroup.get(ix).setSelected(true);
	}

	/** The pointer on the plane z = 0, snapped to the chosen grid and to the origin (when shown). */
	public Point3d getSnappedPointer() {
		Point3d p = d_view.getPointer();
		int snapper = getCurrentSnapper();
		// A null pointer, or snapper 0, is returned as it is.
		if (p == null || snapper == 0)
			return p;
		// The model grid snapper is built anew on each call from the current model.
		ISnapper grid = snapper == 1 ? d_sketchGrid : new MeshSnapper(d_mod);
		p = grid.snap(p);
		// After the grid snap, the origin snapper gets the world length of 5 pixels, for example
		// 0.1 at 0.02 units per pixel, so its reach stays the same on screen at any zoom.
		return d_showOriginAction.isSelected() ? new OriginSnapper(5 * d_view.getCamera().unitsPerPixel(d_view.getViewHeight())).snap(p) : p;
	}

	private void editSnapSize() {
		// The prompt shows the spacing in the current length unit, and the reply is converted back
		// to meters for storage.
		Unit u = UnitSystem.current().getLengthUnit(); // the spacing is kept in m
		String val = JOptionPane.showInputDialog(d_view, String.format(Intl.intl("Snap grid spacing (%s):"), u),
				SI.METER.convert(d_sketchGrid.getSpacing(), u));
		try {
			// Cancel (null) does nothing; text that is 0, negative or not a number reaches the
			// same error dialog, because non-positive values throw the NumberFormatException that
			// bad text throws. Surrounding spaces are trimmed, so " 2.5 " is accepted.
			if (val != null && Double.parseDouble(val.trim()) > 0)
				setSketchGridSpacing(u.convert(Double.parseDouble(val.trim()), SI.METER));
			else if (val != null)
				throw new NumberFormatException();
		}
		catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(d_view, Intl.intl("The spacing must be a number above 0."),
					Intl.intl("Edit Snap Size"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Under the displays: the sketch grid (2D) and the merged mesh bounds. */
	private void drawGrids(Graphics2D g, SceneView v) {
		double s = d_sketchGrid.getSpacing();
		// Grid lines are drawn only in 2D with the sketch grid selected, and only when they would
		// fall at least 4 pixels apart: spacing 0.5 at 0.2 units per pixel gives 2.5 pixels, so
		// none are drawn.
		if (d_mode == ViewMode.MV_2D && d_sketchGridAction.isSelected() && s / v.getCamera().unitsPerPixel(v.getViewHeight()) >= 4) {
			// The world points under the view's corners; the loops below rise from a to b, so a
			// must hold the smaller x and y.
			Point3d a = v.pointOnPlane(0, v.getViewHeight(), 0), b = v.pointOnPlane(v.getViewWidth(), 0, 0);
			g.setColor(d_gridColor);
			// Starts at the first multiple of s at or above a.x: a.x = -1.3 and s = 0.5 give
			// ceil(-2.6) = -2, so the first line is at -1.0.
			for (double x = Math.ceil(a.x / s) * s; x <= b.x; x += s)
				drawLine(g, v, new Point3d(x, a.y, 0), new Point3d(x, b.y, 0));
			for (double y = Math.ceil(a.y / s) * s; y <= b.y; y += s)
				drawLine(g, v, new Point3d(a.x, y, 0), new Point3d(b.x, y, 0));
		}
		g.setColor(d_view.foreground);
		// Each corner i is joined to i|bit only when that bit is clear in i, so each of the 12
		// corner pairs whose indices differ in one bit is drawn once.
		for (AABox box : d_geomMgr.getGridBoundaries().getBoxes()) {
			Point3d[] c = box.getCorners();
			for (int i = 0; i < 8; i++)
				for (int bit = 1; bit < 8; bit <<= 1)
					if ((i & bit) == 0)
						drawLine(g, v, c[i], c[i | bit]);
		}
	}

	/** Over the displays: the origin, the guides through the pointer and the pointer. */
	private void drawOverlay(Graphics2D g, SceneView v) {
		if (d_showOriginAction.isSelected()) {
			// The axes stay 60 pixels long at any zoom: x red, y green, z blue.
			double len = 60 * v.getCamera().unitsPerPixel(v.getViewHeight());
			Color[] cols = { Color.RED, new Color(0, 160, 0), Color.BLUE };
			for (int i = 0; i < 3; i++) {
				g.setColor(cols[i]);
				drawLine(g, v, new Point3d(), new Point3d(i == 0 ? len : 0, i == 1 ? len : 0, i == 2 ? len : 0));
			}
		}
		// The guides and the cross follow the snapped point, not the raw pointer; nothing more is
		// drawn when there is no pointer or it does not project.
		Point3d p = getSnappedPointer();
		Point2d sp = p == null ? null : v.project(p);
		if (sp == null)
			return;
		if (d_showGuidesAction.isSelected()) {
			g.setColor(new Color(0, 0, 0, 90));
			// Dashed 4 on and 4 off; the solid stroke is restored afterwards so that later drawing
			// is not dashed.
			g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] { 4f, 4f }, 0f));
			g.draw(new Line2D.Double(0, sp.y, v.getViewWidth(), sp.y));
			g.draw(new Line2D.Double(sp.x, 0, sp.x, v.getViewHeight()));
			g.setStroke(new BasicStroke(1f));
		}
		if (d_showPointerAction.isSelected()) {
			g.setColor(d_view.foreground);
			g.draw(new Line2D.Double(sp.x - 6, sp.y, sp.x + 6, sp.y));
			g.draw(new Line2D.Double(sp.x, sp.y - 6, sp.x, sp.y + 6));
			// The coordinates are shown to three decimals, 8 pixels right of and above the cross.
			g.drawString(String.format("(%.3f, %.3f, %.3f)", p.x, p.y, p.z), (float) sp.x + 8, (float) sp.y - 8);
		}
	}

	private static void drawLine(Graphics2D g, SceneView v, Point3d a, Point3d b) {
		// A line is skipped when either end fails to project.
		Point2d pa = v.project(a), pb = v.project(b);
		if (pa != null && pb != null)
			g.draw(new Line2D.Double(pa.x, pa.y, pb.x, pb.y));
	}

	public List<BooleanAction> getClipFilterActions() { return d_clipFilterActions; }
	public BooleanAction getShowBGImagesAction() { return d_showBGImagesAction; }
	public BooleanAction getUseSVNavAction() { return d_useSVNavAction; }
	public BooleanAction getCutHolesAction() { return d_cutHolesAction; }
	public MutuallyExclusiveAction getNoGridAction() { return d_noGridAction; }
	public MutuallyExclusiveAction getSketchGridAction() { return d_sketchGridAction; }
	public MutuallyExclusiveAction getModelGridsAction() { return d_modelGridsAction; }
	public guiAction getEditSnapSizeAction() { return d_editSnapSizeAction; }
	public BooleanAction getShowOriginAction() { return d_showOriginAction; }
	public BooleanAction getShowGuidesAction() { return d_showGuidesAction; }
	public BooleanAction getShowPointerAction() { return d_showPointerAction; }
	public guiAction getResetToAllAction() { return d_resetToAllAction; }
	public guiAction getResetToSelectedAction() { return d_resetToSelectedAction; }
	public guiAction getFillViewAction() { return d_fillViewAction; }
	public boolean isHoleCuttingEnabled() { return d_drawProps.cutHoles(); }
	public DisplayFilter getFilterProps() { return d_filter; }

	/** Takes the filter settings read with a model. */
	public void setFilterProps(DisplayFilter props) {
		DisplayFilter.Kind[] kinds = DisplayFilter.Kind.values();
		// Index i pairs each kind with the action that the constructor built in the same values()
		// order.
		for (int i = 0; i < kinds.length; i++)
			d_clipFilterActions.get(i).setSelected(props.isShown(kinds[i]));
	}

	public void savePreferences() {
		PyroPrefs.set(PyroPrefs.UseSVNavProp, d_useSVNavAction.isSelected(), false);
		PyroPrefs.set(PyroPrefs.PREF_CUT_HOLES, d_cutHolesAction.isSelected(), false);
		PyroPrefs.set(PyroPrefs.ShowOriginProp, d_showOriginAction.isSelected(), false);
		PyroPrefs.set(PyroPrefs.ShowGuidesProp, d_showGuidesAction.isSelected(), false);
		PyroPrefs.set(PyroPrefs.ShowSystemMouseProp, d_showPointerAction.isSelected(), false);
	}

	/** The renderer preferences as first installed. */
	public IPropertySet getDefaultPrefs() {
		return renderPrefs(false);
	}

	/** The renderer preferences that work on any graphics hardware. */
	public IPropertySet getCompatibilityPrefs() {
		return renderPrefs(true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static IPropertySet renderPrefs(boolean safe) {
		TeciProps props = new TeciProps();
		// Compatibility takes each property's safeVal, the first-install set takes its defVal.
		for (PyroPrefs.SafeModeProp p : PyroPrefs.getSafeModeProps())
			props.set(p, safe ? p.safeVal : p.defVal);
		return props;
	}

	/** Warns once that Intel graphics may draw the view wrongly, offering the rendering preferences. */
	public void showIntelWarning(Runnable openPrefs) {
		if (!d_view.getOpenGLInfo().vendor.toLowerCase().contains("intel") || PyroPrefs.getBoolean(PyroPrefs.INTEL_WARNING_SHOWN))
			return;
		// Marked as shown before the dialog opens, so it appears only once even if the user
		// declines.
		PyroPrefs.set(PyroPrefs.INTEL_WARNING_SHOWN, true, true);
		if (JOptionPane.showConfirmDialog(d_view, Intl.intl("Intel graphics may not show the model correctly.\n"
				+ "Open the rendering preferences to choose the compatibility settings?"), Intl.intl("Graphics Warning"),
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			openPrefs.run();
	}
}
