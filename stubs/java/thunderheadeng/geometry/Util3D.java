// Stand-in for the maker's thunderheadeng.geometry framework class Util3D: vector helpers (normalize, cross, polygon normal).
package thunderheadeng.geometry;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Util3D {
    /** Normalizes v unless its length is <= tol (then v is left as it is); returns the length it had, or 0. */
    public static double safeNormalize(Vector3d v, double tol) {
        double len = v.length();
        if (len <= tol)
            return 0;
        v.scale(1.0 / len);
        return len;
    }

    public static Vector3d cross(Vector3d a, Vector3d b) {
        Vector3d c = new Vector3d();
        c.cross(a, b);
        return c;
    }

    /** Newell normal of a simple polygon, unit length; null when the polygon is degenerate. */
    public static Vector3d simplePolygonNormal(List<Point3d> pts) {
        Vector3d n = new Vector3d();
        for (int i = 0, cnt = pts.size(); i < cnt; i++) {
            Point3d a = pts.get(i), b = pts.get((i + 1) % cnt);
            n.x += (a.y - b.y) * (a.z + b.z);
            n.y += (a.z - b.z) * (a.x + b.x);
            n.z += (a.x - b.x) * (a.y + b.y);
        }
        return safeNormalize(n, 0) == 0 ? null : n;
    }
}
