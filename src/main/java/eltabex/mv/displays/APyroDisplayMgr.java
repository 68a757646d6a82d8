package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.mv.ModelView;

import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;

/**
 * Keeps a display for each object its filter accepts, puts the displays'
 * renderer displays into the view's scenes and follows the model's events.
 */
public abstract class APyroDisplayMgr<T, D extends IPyroDisplayMgr.IPyroDisplay> implements IPyroDisplayMgr<T> {
    /** The scene of each render target; empty when the view draws no such target. */
    public interface TargetSceneMap extends Function<RenderTarget, Optional<Collection<IDisplayable>>> {
    }

    private final PyroMod d_mod;
    private final TargetSceneMap d_scenes;
    public final DisplayFilter d_dispFilter;
    private final ObjFilter<T> d_objFilter;
    private final Map<T, D> d_displays = new LinkedHashMap<>();

    protected APyroDisplayMgr(PyroMod mod, ModelView mv, TargetSceneMap scenes, DisplayFilter df, ObjFilter<T> filter) {
        d_mod = mod;
        d_scenes = scenes;
        d_dispFilter = df;
        d_objFilter = filter;
    }

    protected abstract boolean isSelected(T obj);

    protected abstract boolean isVisible(T obj);

    protected abstract D createDisplay(T obj, boolean visible, boolean selected);

    public abstract void updateDisplay(T obj, D display);

    public PyroMod getMediator() {
        return d_mod;
    }

    @Override
    public ObjFilter<T> getObjFilter() {
        return d_objFilter;
    }

    public Map<T, D> getDisplayMap() {
        return Collections.unmodifiableMap(d_displays);
    }

    public D getDisplay(T obj) {
        return d_displays.get(obj);
    }

    /** @return the renderer displays of obj in the normal scene (none when obj has no display) */
    public List<IDisplayable> getDisplayObjs(Object obj) {
        List<IDisplayable> res = new ArrayList<>();
        D d = d_displays.get(obj);
        if (d != null)
            d.getDisplayObjs(RenderTarget.NORMAL, res);
        return res;
    }

    /** @return the object whose display shows src (a display source or an object itself), or null */
    public T getDisplayedObj(Object src) {
        for (Map.Entry<T, D> e : d_displays.entrySet()) {
            if (e.getKey() == src)
                return e.getKey();
            for (IDisplayable disp : getDisplayObjs(e.getKey()))
                if (disp instanceof GeomDisplay && ((GeomDisplay) disp).getSource() == src)
                    return e.getKey();
        }
        return null;
    }

    protected boolean isFiltered(T obj) {
        return d_dispFilter.filter(obj);
    }

    protected void addDisplays(Collection<? extends T> objs) {
        for (T obj : objs) {
            if (d_displays.containsKey(obj))
                continue;
            D d = createDisplay(obj, isVisible(obj), isSelected(obj));
            d_displays.put(obj, d);
            for (RenderTarget t : RenderTarget.values())
                d_scenes.apply(t).ifPresent(scene -> d.getDisplayObjs(t, scene));
        }
    }

    private void removeDisplay(T obj) {
        D d = d_displays.remove(obj);
        if (d != null)
            for (RenderTarget t : RenderTarget.values())
                d_scenes.apply(t).ifPresent(scene -> {
                    List<IDisplayable> objs = new ArrayList<>();
                    d.getDisplayObjs(t, objs);
                    scene.removeAll(objs);
                });
    }

    @Override
    public void removeAll() {
        for (T obj : new ArrayList<>(d_displays.keySet()))
            removeDisplay(obj);
    }

    protected void updateSelection(T obj, D display) {
        display.setSelected(isSelected(obj));
    }

    protected void updateVisibility(T obj, D display) {
        display.setVisible(isVisible(obj));
    }

    /** Shows or hides every display after a change of the display filter. */
    public void updateVisibility() {
        d_displays.forEach(this::updateVisibility);
    }

    /** Rebuilds the geometry of every display (e.g. after a change of the draw props). */
    public void updateAll() {
        d_displays.forEach(this::updateDisplay);
    }

    /** @return the objects whose displays must be rebuilt for these events */
    protected Set<? extends T> getUpdateObjs(Events events, IEventRecord<T> evts) {
        return evts.getChangedObjs();
    }

    private boolean inModel(Object obj) {
        return !(obj instanceof APyroObject) || ((APyroObject) obj).getModel() == d_mod;
    }

    @Override
    public void processEvents(Events events, EventResult result) {
        if (events.getEvents(PyroMod.class).hasChangedObjs(PyroMod.EVT_MODEL_CHANGED)) {
            removeAll();
            addAll();
            result.changed = true;
            return;
        }
        IEventRecord<T> evts = events.getEvents(d_objFilter.getType());
        boolean changed = false;
        // An object both removed and added in one batch was moved when it is still in the model.
        for (T obj : evts.getRemovedObjs())
            if (!inModel(obj) && d_displays.containsKey(obj)) {
                removeDisplay(obj);
                changed = true;
            }
        List<T> added = new ArrayList<>();
        for (T obj : evts.getAddedObjs())
            if (d_objFilter.test(obj) && inModel(obj) && !d_displays.containsKey(obj))
                added.add(obj);
        addDisplays(added);
        changed |= !added.isEmpty();
        for (T obj : evts.getChangedObjs(PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED)) {
            D d = d_displays.get(obj);
            if (d != null) {
                updateSelection(obj, d);
                updateVisibility(obj, d);
                changed = true;
            }
        }
        for (T obj : getUpdateObjs(events, evts)) {
            D d = d_displays.get(obj);
            if (d != null) {
                updateDisplay(obj, d);
                changed = true;
            }
        }
        result.changed |= changed;
    }
}
