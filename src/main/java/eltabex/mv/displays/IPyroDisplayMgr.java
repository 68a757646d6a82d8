package eltabex.mv.displays;

import java.util.Collection;
import java.util.function.Predicate;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.util.Events;

/**
 * Keeps the displays of one kind of model object in the scenes of the model view.
 */
public interface IPyroDisplayMgr<T> {
    /** The scenes a display may draw into. */
    enum RenderTarget { NORMAL, CLIP_CAPS }

    /** The display of one model object: the renderer displays it consists of. */
    interface IPyroDisplay {
        void getDisplayObjs(RenderTarget target, Collection<? super IDisplayable> displays);

        void setSelected(boolean selected);

        void setVisible(boolean visible);

        void update();
    }

    /** Tells the view whether processing events changed any display. */
    class EventResult {
        public boolean changed;
    }

    /** Accepts the objects of a type (but none of the excluded types) that the filter accepts. */
    class ObjFilter<T> {
        private final Class<T> d_type;
        private final Predicate<? super T> d_filter;
        private final Class<?>[] d_excluded;

        public ObjFilter(Class<T> type, Predicate<? super T> filter, Class<?>... excluded) {
            d_type = type;
            d_filter = filter;
            d_excluded = excluded;
        }

        public Class<T> getType() {
            return d_type;
        }

        public boolean test(Object o) {
            if (!d_type.isInstance(o))
                return false;
            for (Class<?> ex : d_excluded)
                if (ex.isInstance(o))
                    return false;
            return d_filter.test(d_type.cast(o));
        }

        public Predicate<T> toTypedPredicate() {
            return this::test;
        }

        public Predicate<Object> toArbitraryPredicate() {
            return this::test;
        }
    }

    ObjFilter<T> getObjFilter();

    /** Creates the displays of all objects of the model. */
    void addAll();

    void removeAll();

    void processEvents(Events events, EventResult result);

    void updateClipping(ClippingManager clipMgr);
}
