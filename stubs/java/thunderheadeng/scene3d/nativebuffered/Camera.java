// Stand-in for the maker's thunderheadeng.scene3d class Camera: eye, target and up of a view; projects points and casts pick rays.
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

public abstract class Camera {
    protected final Point3d d_eye = new Point3d(-1, -1, 1);
    protected final Point3d d_target = new Point3d();
    protected final Vector3d d_up = new Vector3d(0, 0, 1);

    public void lookAt(Point3d eye, Point3d target, Vector3d up) {
        d_eye.set(eye);
        d_target.set(target);
        d_up.set(up);
    }

    public Point3d getEye() { return new Point3d(d_eye); }
    public Point3d getTarget() { return new Point3d(d_target); }

    /** Eye to target (not normalized; a new vector). */
    public Vector3d getViewVector() {
        Vector3d v = new Vector3d();
        v.sub(d_target, d_eye);
        return v;
    }

    /** Unit vector to the right of the view. */
    public Vector3d getRightVector() {
        Vector3d r = new Vector3d();
        r.cross(getViewVector(), d_up);
        if (r.lengthSquared() < 1e-20)
            r.set(1, 0, 0);
        r.normalize();
        return r;
    }

    /** Unit vector up on the screen. */
    public Vector3d getUpVector() {
        Vector3d u = new Vector3d();
        u.cross(getRightVector(), getViewVector());
        u.normalize();
        return u;
    }

    /** Screen position of p in a w x h view; null when p lies behind the eye. */
    public abstract Point2d project(Point3d p, int w, int h);

    /** Sets begin/end of the pick ray through the pixel (x, y). */
    public abstract void getRay(double x, double y, int w, int h, Point3d begin, Point3d end);

    /** World length of one pixel at the target, in a view h pixels high. */
    public abstract double unitsPerPixel(int h);

    /** Zooms in (factor < 1) or out (factor > 1). */
    public abstract void zoom(double factor);

    /** Keeps the view direction, looks at the box's centre and fits the box in a view of aspect w/h. */
    public void fit(AABox box, double aspect) {
        if (box == null || box.isEmpty())
            box = new AABox(-5, -5, 0, 5, 5, 3);
        fitSphere(box.getCenter(), Math.max(box.getMin().distance(box.getMax()) / 2, 1e-3), aspect);
    }

    protected abstract void fitSphere(Point3d centre, double radius, double aspect);

    /** Moves eye and target by (dx, dy) pixels. */
    public void pan(double dx, double dy, int h) {
        double s = unitsPerPixel(h);
        Vector3d m = new Vector3d();
        m.scaleAdd(-dx * s, getRightVector(), m);
        m.scaleAdd(dy * s, getUpVector(), m);
        d_eye.add(m);
        d_target.add(m);
    }

    /** Turns the eye about the target: azimuth about Z, elevation about the right vector (radians). */
    public void orbit(double azimuth, double elevation) {
        Vector3d v = new Vector3d();
        v.sub(d_eye, d_target);
        double len = v.length();
        double az = Math.atan2(v.y, v.x) + azimuth;
        double el = Math.asin(Math.max(-1, Math.min(1, v.z / len))) + elevation;
        el = Math.max(-1.55, Math.min(1.55, el));
        d_eye.set(d_target.x + len * Math.cos(el) * Math.cos(az), d_target.y + len * Math.cos(el) * Math.sin(az),
                  d_target.z + len * Math.sin(el));
        d_up.set(0, 0, 1);
    }

    protected Vector3d viewDir() {
        Vector3d v = getViewVector();
        v.normalize();
        return v;
    }
}
