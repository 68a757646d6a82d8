// Stand-in for the maker's thunderheadeng.geometry framework interface IDOF: the rotations a geometry allows.
package thunderheadeng.geometry.objs;

public interface IDOF {
    /** Any rotation. */
    IDOF FREE = Kind.FREE;
    /** Only 90-degree steps about the axes (axis-aligned shapes). */
    IDOF ALIGNED = Kind.ALIGNED;
    /** No rotation. */
    IDOF NONE = Kind.NONE;

    /** The freedom that both this and o allow. */
    IDOF and(IDOF o);

    enum Kind implements IDOF {
        // Ordered from most to least free.
        FREE, Z_ONLY, ALIGNED, NONE;

        @Override
        public IDOF and(IDOF o) {
            return o instanceof Kind && ((Kind) o).ordinal() > ordinal() ? o : this;
        }
    }
}
