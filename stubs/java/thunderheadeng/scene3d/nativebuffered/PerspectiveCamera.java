// Stand-in for the maker's thunderheadeng.scene3d class PerspectiveCamera: a pinhole projection with a fixed vertical field of view.
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class PerspectiveCamera extends Camera {
    private static final double HALF_FOV = Math.toRadians(22.5);

    private double focal(int h) {
        return h / 2.0 / Math.tan(HALF_FOV);
    }

    @Override
    public Point2d project(Point3d p, int w, int h) {
        Vector3d d = new Vector3d();
        d.sub(p, d_eye);
        double z = d.dot(viewDir());
        if (z <= 1e-9)
            return null;
        double f = focal(h) / z;
        return new Point2d(w / 2.0 + d.dot(getRightVector()) * f, h / 2.0 - d.dot(getUpVector()) * f);
    }

    @Override
    public void getRay(double x, double y, int w, int h, Point3d begin, Point3d end) {
        double f = focal(h);
        Vector3d dir = viewDir();
        dir.scaleAdd((x - w / 2.0) / f, getRightVector(), dir);
        dir.scaleAdd((h / 2.0 - y) / f, getUpVector(), dir);
        dir.normalize();
        begin.set(d_eye);
        end.scaleAdd(1e3 * Math.max(getViewVector().length(), 1), dir, d_eye);
    }

    @Override
    public double unitsPerPixel(int h) {
        return getViewVector().length() / focal(h);
    }

    @Override
    public void zoom(double factor) {
        Vector3d v = getViewVector();
        d_eye.scaleAdd(-factor, v, d_target);
    }

    @Override
    protected void fitSphere(Point3d centre, double radius, double aspect) {
        Vector3d dir = viewDir();
        double half = aspect < 1 ? Math.atan(Math.tan(HALF_FOV) * aspect) : HALF_FOV;
        d_target.set(centre);
        d_eye.scaleAdd(-1.1 * radius / Math.sin(half), dir, centre);
    }
}
