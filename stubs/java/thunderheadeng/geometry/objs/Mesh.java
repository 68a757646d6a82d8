// Stand-in for the maker's thunderheadeng.geometry framework class Mesh: indexed vertices of points (0), lines (1) or triangles (2).
package thunderheadeng.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.ITransform;

public class Mesh implements Serializable {
    private static final long serialVersionUID = 1L;
    public final Point3d[] vertices;
    public final int[] indices;
    /** Vertices per primitive minus one: 0 points, 1 lines, 2 triangles. */
    public final byte primtype;

    public Mesh(Point3d[] vertices, int[] indices, byte primtype) {
        this.vertices = vertices;
        this.indices = indices;
        this.primtype = primtype;
    }

    /** Primitive count if this mesh's kind is in mask (1 triangles, 2 lines, 4 points), else 0. */
    public int getNumPrims(int mask) {
        return (mask & (1 << (2 - primtype))) != 0 ? indices.length / (primtype + 1) : 0;
    }

    public AABox getBounds() {
        AABox b = new AABox();
        for (int ix : indices)
            b.include(vertices[ix]);
        return b;
    }

    /** A transformed copy. */
    public Mesh transform(ITransform xform) {
        Point3d[] v = new Point3d[vertices.length];
        for (int m = 0; m < v.length; m++) {
            v[m] = new Point3d(vertices[m]);
            xform.transform(v[m]);
        }
        return new Mesh(v, indices, primtype);
    }

    /** The meshes of the same kind joined into one. */
    public static Mesh join(Iterable<Mesh> meshes, byte primtype) {
        int nv = 0, ni = 0;
        for (Mesh m : meshes)
            if (m.primtype == primtype) {
                nv += m.vertices.length;
                ni += m.indices.length;
            }
        Point3d[] v = new Point3d[nv];
        int[] ix = new int[ni];
        nv = ni = 0;
        for (Mesh m : meshes)
            if (m.primtype == primtype) {
                for (int i : m.indices)
                    ix[ni++] = i + nv;
                System.arraycopy(m.vertices, 0, v, nv, m.vertices.length);
                nv += m.vertices.length;
            }
        return new Mesh(v, ix, primtype);
    }
}
