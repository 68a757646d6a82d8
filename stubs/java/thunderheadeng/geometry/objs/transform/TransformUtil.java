// Stand-in for the maker's thunderheadeng.geometry framework class TransformUtil: makes translate/rotate/scale transforms.
package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class TransformUtil {
    public static final ITransform IDENTITY = of(identity());

    public static ITransform of(Matrix4d m) {
        return new MatrixTransform(m);
    }

    public static ITransform translate(double x, double y, double z) {
        Matrix4d m = identity();
        m.setTranslation(new Vector3d(x, y, z));
        return of(m);
    }

    /** Right-handed rotation by angle (radians) about the axis (ax,ay,az) through the origin; a zero axis gives the identity. */
    public static ITransform rotate(double ax, double ay, double az, double angle) {
        Matrix4d m = identity();
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        if (len > 0 && angle != 0) {
            m.set(new AxisAngle4d(ax / len, ay / len, az / len, angle));
            // Exact 0 and 1 for quarter turns, so boxes keep clean coordinates.
            for (int r = 0; r < 3; r++)
                for (int c = 0; c < 3; c++) {
                    double v = m.getElement(r, c), iv = Math.rint(v);
                    if (Math.abs(v - iv) < 1e-12)
                        m.setElement(r, c, iv);
                }
        }
        return of(m);
    }

    /** Rotation by angle (radians) about the axis through base. */
    public static ITransform rotate(Point3d base, Vector3d axis, double angle) {
        return translate(base.x, base.y, base.z).concatenate(rotate(axis.x, axis.y, axis.z, angle))
            .concatenate(translate(-base.x, -base.y, -base.z));
    }

    public static ITransform scale(double sx, double sy, double sz) {
        Matrix4d m = identity();
        m.m00 = sx;
        m.m11 = sy;
        m.m22 = sz;
        return of(m);
    }

    /** Scaling about base. */
    public static ITransform scale(Point3d base, double sx, double sy, double sz) {
        return translate(base.x, base.y, base.z).concatenate(scale(sx, sy, sz))
            .concatenate(translate(-base.x, -base.y, -base.z));
    }

    private static Matrix4d identity() {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        return m;
    }

    private static final class MatrixTransform implements ITransform, Serializable {
        private static final long serialVersionUID = 1L;
        private final Matrix4d d_m;

        MatrixTransform(Matrix4d m) {
            d_m = new Matrix4d(m);
        }

        @Override
        public ITransform concatenate(ITransform next) {
            Matrix4d m = new Matrix4d(d_m);
            m.mul(next.getMatrix());
            return new MatrixTransform(m);
        }

        @Override
        public void transform(Point3d p) {
            d_m.transform(p);
        }

        @Override
        public void transform(Vector3d v) {
            d_m.transform(v);
        }

        @Override
        public Matrix4d getMatrix() {
            return new Matrix4d(d_m);
        }

        @Override
        public ITransform inverse() {
            Matrix4d m = new Matrix4d(d_m);
            m.invert();
            return new MatrixTransform(m);
        }
    }
}
