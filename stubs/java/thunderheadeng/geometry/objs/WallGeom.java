// Stand-in for the maker's thunderheadeng.geometry framework class WallGeom: walls stand upright, turning only about Z.
package thunderheadeng.geometry.objs;

public final class WallGeom {
    public static final IDOF DOF = IDOF.Kind.Z_ONLY;

    private WallGeom() {
    }
}
