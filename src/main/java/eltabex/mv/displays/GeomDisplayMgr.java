package eltabex.mv.displays;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.PyroDisplayGeom;
import eltabex.domain.geom.Vent;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.VolumeSlice;
import eltabex.geom.TexCoordGenerator;
import eltabex.io.fds.EnabledFilter;
import eltabex.mv.ModelView;
import eltabex.mv.PyroDrawProps;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theTimer;

/**
 * Handles the display of ordinary model geometry (obstructions, vents, devices,
 * slices, views, etc.), which are all {@link IPyroGeomSrc} objects.
 * 
 * <br><br>{@link Grid} objects are excluded from this manager.  Vents are
 * displayed through a {@link VentProxy}.  When clip caps are enabled, each
 * display also holds a second display for the clipping caps.
 */
public class GeomDisplayMgr extends APyroDisplayMgr<IPyroGeomSrc, GeomDisplayMgr.CapDisplay> {
    private final PyroDrawProps d_drawProps;
    private GridMergeUtil.MergeResult d_gridBoundaries;
    private final Predicate<IPyroGeomSrc> d_filter;
    private final boolean d_capsEnabled;
    
    /**
     * @param mod {@link PyroMod} instance that contains the geometry to
     *      be displayed
     * @param mv Containing {@link ModelView}.
     * @param scenes Scene map
     * @param drawProps Used to create the display objects managed by this
     *      class
     * @param df The {@link DisplayFilter} that indicates which geometry
     *      should be displayed.
     * @param filter Filter that selects the objects managed by this class.
     */
    public GeomDisplayMgr(PyroMod mod, ModelView mv, APyroDisplayMgr.TargetSceneMap scenes, PyroDrawProps drawProps,
                          DisplayFilter df, Predicate<IPyroGeomSrc> filter)
    {
        // Grid objects are excluded here even when the filter accepts them.
        super(mod, mv, scenes, df, new IPyroDisplayMgr.ObjFilter(IPyroGeomSrc.class, filter, Grid.class));
        d_drawProps = drawProps;
        d_filter = filter;
        // Whether caps exist is fixed when the manager is built. Displays created later never gain
        // or lose their cap display.
        d_capsEnabled = scenes.apply(RenderTarget.CLIP_CAPS).isPresent();
    }

    protected Composite<? extends IPyroObject>[] getManagers(PyroMod domain) {
        // The order of this array is the order in which addAll creates displays.
        return new Composite[]{
            domain.getObstructions(),
            domain.getZoneMgr(),
            domain.getDevices(),
            domain.getMsrStatMgr(),
            domain.getSlcfList(),
            domain.getSlcf3dList(),
            domain.getViews(),
        };
    }

    @Override
    protected boolean isSelected(IPyroGeomSrc obj) {
        return this.getMediator().getSelectionModel().isSelected(obj);
    }
    
    @Override
    public void addAll() {
        for (Composite<? extends IPyroObject> manager : this.getManagers(this.getMediator())){
            this.addDisplays(manager.flatten(IPyroGeomSrc.class, this.getObjFilter().toTypedPredicate()));
        }
    }
    
    @Override
    protected CapDisplay createDisplay(IPyroGeomSrc obj, boolean visible, boolean selected) {
        PyroDrawProps dispProps = this.getDrawProps();
        IDisplayableGeomSrc src = this.getSource(obj);
        CapDisplay disp = new CapDisplay(dispProps, src, d_capsEnabled);
        disp.setSelected(selected);
        disp.setVisible(visible);
        return disp;
    }

    @Override
    public void updateDisplay(IPyroGeomSrc obj, CapDisplay display) {
        this.updateSelection(obj, display);
        this.updateVisibility(obj, display);
        // Update cache if needed
        IDisplayableGeomSrc src = this.getSource(obj);
        // setSource regenerates the geometry immediately, so the display reflects the object's
        // current state.
        display.setSource(src);
    }
    
    protected IDisplayableGeomSrc getSource(IPyroGeomSrc obj) {
        // A fresh proxy is created on every call, but it reads all state from the vent, so
        // separate proxies for the same vent behave alike.
        return (obj instanceof Vent) ? new VentProxy((Vent) obj, this) : obj;
    }

    @Override
    protected boolean isVisible(IPyroGeomSrc obj) {
        // An object is shown only if it is enabled, visible and not excluded by the display
        // filter.
        return obj.isEnabled() && obj.isVisible() && !this.isFiltered(obj);
    }
    
    @Override
    public void removeAll() {
        super.removeAll();
        d_gridBoundaries = null;
    }
    
    /**
     * {@inheritDoc}
     * Overridden to also update slices and vents when {@link Grid} objects
     * are added, removed or changed.
     */
    @Override
    protected Set<? extends IPyroGeomSrc> getUpdateObjs(Events events, IEventRecord<IPyroGeomSrc> evts) {
        Set<IPyroGeomSrc> updateObjs = evts.getChangedObjs(EventChannel.EVT_GENERAL, PyroMod.EVT_APPEARANCE);
        Set<IPyroGeomSrc> additionalUpdateObjs = new IdentityHashSet<>();
        
        IEventRecord<Grid> gridEvts = events.getEvents(Grid.class);
            
        Set<Grid> changedGrids = getChangedDependedOn(events, Grid.class);
        
        // Slices and vents depend on the grids. Any grid addition, removal or relevant change
        // re-updates every one that passes the object filter, even if the object itself did not
        // change.
        if (gridEvts.hasAddedObjs() || gridEvts.hasRemovedObjs() || !changedGrids.isEmpty()) {
            additionalUpdateObjs.addAll(getMediator().getSlcfList().flatten(PlanarSlice.class, this.getObjFilter().toTypedPredicate()));
            additionalUpdateObjs.addAll(getMediator().getSlcf3dList().flatten(VolumeSlice.class, this.getObjFilter().toTypedPredicate()));
            additionalUpdateObjs.addAll(getMediator().getObstructions().flatten(Vent.class, this.getObjFilter().toTypedPredicate()));
        }
        
        // The event record's set is copied before merging, so it is never modified. Without grid
        // changes it is returned as is.
        if (!additionalUpdateObjs.isEmpty()) {
            updateObjs = new IdentityHashSet<>(updateObjs);
            updateObjs.addAll(additionalUpdateObjs);
        }
        
        return updateObjs;
    }
    
    /**
     * @return {@link Set Set<T>} of the changed objects of type depOnType.
     *      If no event types are given in includeEvts, all changes except
     *      selection-status, visibility and parent changes are considered.
     * 
     * @param events Events to search
     * @param depOnType The type of the objects on which the objects
     *      managed by this {@link GeomDisplayMgr} may depend.
     * @param includeEvts The event types to consider; if none are given,
     *      all event types except the ones listed above are considered.
     */
    private static <T extends IPyroObject> Set<T> getChangedDependedOn(Events events, Class<T> depOnType, Object... includeEvts) {
        IEventRecord<T> objEvents = events.getEvents(depOnType);
        // If specific events are indicated, only those events are considered
        Set<T> changedObjs = (includeEvts.length > 0) ? objEvents.getChangedObjs(includeEvts)
                                                      : objEvents.getChangedNotOfType(PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_PARENT_CHANGED); // treat other unspecified types as updates
        return changedObjs;
    } 
    
    @Override
    public void processEvents(Events events, EventResult result) {
        
        // Remove cached merged grid boundaries, if they are out of date
        IEventRecord<Grid> gridEvts = events.getEvents(Grid.class);
        // This uses the same exclusions as getChangedDependedOn without explicit events.
        // Selection, visibility and parent changes alone do not invalidate the boundaries.
        Set<Grid> changedGrids = gridEvts.getChangedNotOfType(PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_PARENT_CHANGED);
        
        // The boundaries are dropped before super.processEvents runs, so geometry rebuilt while
        // processing these events sees boundaries from the current grids rather than the stale
        // cache.
        if (gridEvts.hasAddedObjs() || gridEvts.hasRemovedObjs() || !changedGrids.isEmpty()) {
            d_gridBoundaries = null;
        }
        
        super.processEvents(events, result);
    }
    
    @Override
    public void updateClipping(ClippingManager clipMgr) {
    	// Without a CLIP_CAPS target there are no cap displays, so clipping changes need no work
    	// here.
    	if (!d_capsEnabled) return;
    	
    	theTimer timer = new theTimer();
    	Set<CapDisplay> displays = new LinkedIdentityHashSet<>();
    	// Displays that currently contain caps must be updated, as must those
    	// intersecting the clipping region (added below)
        for (CapDisplay disp : this.getDisplayMap().values()) {
        	if (disp.containsCaps) displays.add(disp);
        }
        
        ConvexHull region = clipMgr.getClipRegion();
    	// Only objects straddling the region boundary can gain caps. Objects fully inside or
    	// outside are skipped unless they already hold caps from an earlier region.
    	IResult<? super IDisplayableGeomSrc> result = (obj, ctmt) -> {
    		if (ctmt == Containment.INTERSECTS && obj instanceof IPyroGeomSrc) {
        		CapDisplay capDisp = this.getDisplay((IPyroGeomSrc) obj);
        		if (capDisp != null) {
        			displays.add(capDisp);
        		}
    		}
    	};
        getMediator().getGeomLocator().find(region, result, true);
        
        // Progress and timing are written to standard output on every clipping update.
        System.out.printf("Updating clip caps for %d/%d displays...", displays.size(), this.getDisplayMap().size());
        System.out.flush();
        
        // Update the caps
        for (CapDisplay disp : displays) {
        	// update() regenerates both the uncapped and the capped geometry of each collected
        	// display.
        	disp.update();
        }
        
        System.out.printf("done (%g s)%n", timer.curr());
    }
    
    /**
     * @return MergeResult containing the boundaries enclosing all enabled
     * grids, calculated using {@link GridMergeUtil}.
     */
    public GridMergeUtil.MergeResult getGridBoundaries() {
        // Null means the cache is stale. It is cleared in removeAll and whenever grids change, and
        // rebuilt lazily from the enabled grids only.
        if (d_gridBoundaries == null) {
            Collection<Grid> grids = this.getMediator().getGridManager().flatten(new EnabledFilter());
            d_gridBoundaries = GridMergeUtil.mergeGrids(grids, Collections.EMPTY_LIST);
        }
        return d_gridBoundaries;
    }
    
    protected PyroDrawProps getDrawProps() {return d_drawProps;}
     
    public static class VentProxy extends GeomSource implements IPickable, Cloneable {
        private final Vent d_vent;
        private final GeomDisplayMgr d_mgr;
        
        public VentProxy(Vent vent, GeomDisplayMgr mgr){
            d_vent = vent;
            d_mgr = mgr;
        }

        @Override
        public VentProxy clone() {
            return new VentProxy(d_vent, d_mgr);
        }
        
        @Override
        public AABox getBounds() {return d_vent.getBounds();}

        @Override
        public DisplayGeom getDisplayGeom(IDisplayProps dispProps) {return d_vent.getDisplayGeom(dispProps);}
        
        @Override
        public boolean isVisible() {return d_vent.isVisible();}

        @Override
        public void setVisible(boolean visible) {d_vent.setVisible(visible);}
        
        private DisplayGeom getPickGeom() {
            // Picking uses the manager's draw props, not the props of any particular display.
            return this.getDisplayGeom(d_mgr.getDrawProps());
        }

        @Override
        public void getAll(Consumer<Object> result, IIsectFilter filter) {
            IPickable.getAll(d_vent, result, filter);
        }
        
        @Override
        public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region) {
            IPickable.pickBox(d_vent, this::getPickGeom, result, filter, region);
        }

        @Override
        public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) {
            IPickable.pickPoints(d_vent, this::getPickGeom, isects, filter, rayBegin, rayEnd, rayDirN, tester);
        }
    }
    
    public static class CapDisplay implements IPyroDisplay {
        private IDisplayableGeomSrc d_src;
        private final GeomSource d_uncappedSrc;
        private final GeomSource d_cappedSrc;
        private final GeomDisplay d_uncappedDisp;
        private final GeomDisplay d_cappedDisp;
        public boolean containsCaps = false; // Cached value, to fall back on when display isn't updated (avoids intersection test)
        
        public CapDisplay(INativeDisplayProps dispProps, IDisplayableGeomSrc source, boolean capsEnabled) {
            d_src = source;
            d_uncappedSrc = (source instanceof VentProxy) ? ((VentProxy) d_src).clone() : new GeomSource();
            d_cappedSrc = (!(capsEnabled)) ? null : 
            	/* Vent proxies must be cloned, otherwise results are unpredictable because each of the multiple copies
            	   of the proxy will generate and consume a unique DisplayGeom instance (updating or removing-> adding the
            	   display for one unpredictably then cancels out the update for the others) */
                (source instanceof VentProxy) ? ((VentProxy) d_src).clone() : new GeomSource();
            // Both sources are filled here, before the displays are built on them, so the sources
            // already hold geometry when each GeomDisplay is created.
            this.updateSources(dispProps);
            d_uncappedDisp = new GeomDisplay(dispProps, d_uncappedSrc);
            d_cappedDisp = (!capsEnabled) ? null : new GeomDisplay(dispProps, d_cappedSrc);
        }
        
        public void setSource(IDisplayableGeomSrc newSrc) {
            d_src = newSrc;
            this.update();
        }
        
        @Override
        public void getDisplayObjs(RenderTarget target, Collection<? super IDisplayable> displays) {
            switch (target) {
            	case NORMAL:    displays.add(d_uncappedDisp); break;
            	// Without caps enabled, nothing is added for the CLIP_CAPS target.
            	case CLIP_CAPS: if (d_cappedDisp != null) displays.add(d_cappedDisp); break;
            }
        }
        
        private void apply(Consumer<GeomDisplay> disp) {
            disp.accept(d_uncappedDisp);
            // The cap display mirrors every selection, visibility and update change of the main
            // display.
            if (d_cappedDisp != null) disp.accept(d_cappedDisp);
        }
        
        @Override
        public void setSelected(boolean selected) {
            this.apply(disp -> disp.setSelected(selected));
        }
        
        @Override
        public void setVisible(boolean visible) {
            this.apply(disp -> disp.setVisible(visible));
        }
        
        /**
         * Regenerates the uncapped geometry and, when clipping is active, the
         * clipping caps, and passes them to the sources of the displays.
         */
        private void updateSources(INativeDisplayProps props) {
        	// Generate 'uncapped geometry' version of display
        	DisplayGeom uncapped = d_src.getDisplayGeom(props);
        	// Generate clipping caps
        	DisplayGeom caps = DisplayGeom.EMPTY;
        	// Caps are only built when a capped display exists and the props can supply a clipping
        	// manager. Otherwise the capped source receives DisplayGeom.EMPTY.
        	if (d_cappedSrc != null && props instanceof PyroDrawProps) {
        		PyroDrawProps pprops = (PyroDrawProps) props;
        		ClippingManager cmgr = pprops.getClippingManager();
        		// A region that accepts everything clips nothing, so no caps are generated and
        		// containsCaps is left as it was.
        		if (cmgr != null && !cmgr.getClipRegion().acceptsAll())
        		    {
        	        IElemSource<Point2d> defPrimUV = TexCoordGenerator.DEFAULT_OBJ;
        	        IPropsSrc psrc = cmgr.getClipProps();
        	        boolean autoOpacity = true;
        		    caps = GeomUtil.generateClipCaps(pprops, uncapped, cmgr.getClipRegion(), psrc, autoOpacity, defPrimUV);
        		    containsCaps = caps.node.getNumPrims(7) != 0;// update flag each update that caps are present or not
        		    }
        		}
        	// Convert to outlined representation, if required by the geometry options
        	if (uncapped instanceof PyroDisplayGeom && ((((PyroDisplayGeom) uncapped).options & 1) != 0)) {
        		// The caps are converted together with the body, so an outlined object never shows
        		// filled caps.
        		uncapped = GeomUtil.convertToOutline(uncapped);
        		caps = GeomUtil.convertToOutline(caps);
        		}
        	
            d_uncappedSrc.update(uncapped);
            if (d_cappedSrc != null) d_cappedSrc.update(caps);
        }
        
        @Override
        public void update() {
        	// Update sources with (unchanged) props of uncapped display
            this.updateSources(d_uncappedDisp.getDisplayProps());
            // Let the displays pick up the updated geometry from their sources
            this.apply(disp -> disp.update());
        }
    }
    
    private static class GeomSource implements IDisplayableGeomSrc {
        private DisplayGeom d_nextDisplay;
        
        public GeomSource() {}
        
        public void update(DisplayGeom next) {
            d_nextDisplay = next;
        }
        
        @Override
        public AABox getBounds() {return null;}
        
        @Override
        public boolean isVisible() {return true;}

        @Override
        public void setVisible(boolean visible) {}

        @Override
        public DisplayGeom getDisplayGeom(IDisplayProps props) {
            // The stored geometry is handed out only once
            DisplayGeom geom = d_nextDisplay;
            // The stored geometry is cleared on hand-out, so a second call without an intervening
            // update() returns null. Each display must therefore read from its own source, and the
            // source must be filled again before every display update.
            d_nextDisplay = null;
            return geom;
        }
        
    }
}
