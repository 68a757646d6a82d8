// Stand-in for the maker's thunderheadeng.util class theUtil: small helpers (release of Disposables, typed arrays,
// angle rounding).
package thunderheadeng.util;

import java.lang.reflect.Array;
import java.util.Collection;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

public final class theUtil {
    private theUtil() {}

    /** Releases obj if it is a Disposable (null is ignored). */
    public static void release(Object obj) {
        if (obj instanceof Disposable d) d.release();
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Collection<? extends T> c, Class<T> type) {
        return c.toArray((T[]) Array.newInstance(type, c.size()));
    }

    /** @return angle rounded to the nearest multiple of step, within (-360, 360), expressed in unit. */
    public static UnitDouble roundAngle(UnitDouble angle, UnitDouble step, Unit unit) {
        double s = step.getValue(unit);
        double v = Math.round(angle.getValue(unit) / s) * s;
        v = v % NonSI.DEGREE_ANGLE.convert(360, unit);
        return new UnitDouble(v == 0 ? 0 : v, unit);
    }
}
