// Stand-in for the maker's thunderheadeng.scene3d class OrthoCamera: a parallel projection (the 2D view looks down -Z with it).
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class OrthoCamera extends Camera {
    private double d_height = 10;

    @Override
    public Point2d project(Point3d p, int w, int h) {
        Vector3d d = new Vector3d();
        d.sub(p, d_eye);
        double s = h / d_height;
        return new Point2d(w / 2.0 + d.dot(getRightVector()) * s, h / 2.0 - d.dot(getUpVector()) * s);
    }

    @Override
    public void getRay(double x, double y, int w, int h, Point3d begin, Point3d end) {
        double s = d_height / h;
        Vector3d dir = viewDir();
        double far = 1e3 * Math.max(d_height, 1);
        begin.set(d_eye);
        begin.scaleAdd((x - w / 2.0) * s, getRightVector(), begin);
        begin.scaleAdd((h / 2.0 - y) * s, getUpVector(), begin);
        begin.scaleAdd(-far, dir, begin);
        end.scaleAdd(2 * far, dir, begin);
    }

    @Override
    public double unitsPerPixel(int h) {
        return d_height / h;
    }

    @Override
    public void zoom(double factor) {
        d_height *= factor;
    }

    @Override
    protected void fitSphere(Point3d centre, double radius, double aspect) {
        Vector3d dir = viewDir();
        d_target.set(centre);
        d_eye.scaleAdd(-4 * radius, dir, centre);
        d_height = 2.2 * radius / Math.min(1, aspect);
    }
}
