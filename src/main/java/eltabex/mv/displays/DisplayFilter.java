/*
 * Records which object kinds the view leaves out; filter reports whether an object is an instance
 * of a class of any hidden kind, and APyroDisplayMgr.isFiltered passes objects straight to it.
 */
package eltabex.mv.displays;

import java.io.Serializable;
import java.util.EnumSet;

import eltabex.Intl;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.VolumeSlice;

/**
 * The kinds of objects the model view leaves out (saved with the model).
 */
public class DisplayFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Kind {
        OBSTRUCTIONS(Intl.intl("Obstructions"), IObstruction.class),
        HOLES(Intl.intl("Holes"), IHole.class),
        VENTS(Intl.intl("Vents"), Vent.class),
        SLICES(Intl.intl("Slices"), PlanarSlice.class, VolumeSlice.class);

        public final String label;
        private final Class<?>[] d_types;

        Kind(String label, Class<?>... types) {
            this.label = label;
            d_types = types;
        }

        /**
         * A kind can cover several classes, so SLICES holds both planar and volume slices; an
         * object matching any one of them is held.
         */
        public boolean holds(Object o) {
            for (Class<?> t : d_types)
                if (t.isInstance(o))
                    return true;
            return false;
        }
    }

    /**
     * Starts empty, so a new filter shows every kind and filter returns false for all objects.
     */
    private final EnumSet<Kind> d_hidden = EnumSet.noneOf(Kind.class);

    public boolean isShown(Kind kind) {
        return !d_hidden.contains(kind);
    }

    public void setShown(Kind kind, boolean shown) {
        if (shown)
            d_hidden.remove(kind);
        else
            d_hidden.add(kind);
    }

    /** @return true if o is left out of the view */
    public boolean filter(Object o) {
        // Only hidden kinds are checked, so an object belonging to no kind at all is never left
        // out.
        for (Kind k : d_hidden)
            if (k.holds(o))
                return true;
        return false;
    }
}
