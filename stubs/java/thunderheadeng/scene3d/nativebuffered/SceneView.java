// Stand-in for the maker's native (OpenGL) scene view: a Swing component that outlines each visible display's bounds
// through the camera, navigates with the mouse and, on a click, asks the IPickRoot what lies under the cursor.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IPickConfig;
import thunderheadeng.scene3d.picking.IPickRoot;
import thunderheadeng.scene3d.picking.IPickSession;
import thunderheadeng.scene3d.picking.IPickable;

public class SceneView extends JComponent implements IRenderSurface {
    private static final long serialVersionUID = 1L;
    private static final int[][] EDGES = { { 0, 1 }, { 2, 3 }, { 4, 5 }, { 6, 7 }, { 0, 2 }, { 1, 3 }, { 4, 6 }, { 5, 7 },
                                           { 0, 4 }, { 1, 5 }, { 2, 6 }, { 3, 7 } };
    /** Mouse navigation: drag turns the camera about its target, moves it, or (SMOKEVIEW) turns sideways and zooms upwards. */
    public enum Nav { ORBIT, PAN, SMOKEVIEW }

    private Camera d_camera = new PerspectiveCamera();
    private Nav d_nav = Nav.ORBIT;
    private Supplier<? extends Collection<? extends IDisplayable>> d_displays = Collections::emptyList;
    private ISceneRenderOptions d_options;
    private IPickRoot d_pickRoot;
    private BiConsumer<Object, MouseEvent> d_clickHandler;
    private final List<BiConsumer<Graphics2D, SceneView>> d_underlays = new ArrayList<>();
    private final List<BiConsumer<Graphics2D, SceneView>> d_overlays = new ArrayList<>();
    private Point3d d_pointer;
    private int d_w = 1, d_h = 1;
    public Color background = new Color(0.61f, 0.76f, 0.93f);
    public Color foreground = Color.DARK_GRAY;
    public Color selection = Color.YELLOW;

    public SceneView() {
        setFocusable(true);
        MouseAdapter ma = new MouseAdapter() {
            private int d_x, d_y;
            private boolean d_dragged;

            @Override
            public void mousePressed(MouseEvent e) {
                d_x = e.getX();
                d_y = e.getY();
                d_dragged = false;
                requestFocusInWindow();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                int dx = e.getX() - d_x, dy = e.getY() - d_y;
                if (!d_dragged && Math.abs(dx) + Math.abs(dy) < 4)
                    return;
                d_dragged = true;
                d_x = e.getX();
                d_y = e.getY();
                if (d_nav == Nav.PAN || e.isShiftDown() || javax.swing.SwingUtilities.isMiddleMouseButton(e))
                    d_camera.pan(dx, dy, getHeight());
                else if (d_nav == Nav.SMOKEVIEW) {
                    d_camera.orbit(-dx * 0.01, 0);
                    d_camera.zoom(Math.exp(dy * 0.01));
                } else
                    d_camera.orbit(-dx * 0.01, dy * 0.01);
                repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (!d_dragged && d_clickHandler != null && javax.swing.SwingUtilities.isLeftMouseButton(e))
                    d_clickHandler.accept(pick(e.getX(), e.getY()), e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                d_w = getWidth();
                d_h = getHeight();
                d_pointer = pointOnPlane(e.getX(), e.getY(), 0);
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                d_pointer = null;
                repaint();
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                d_camera.zoom(Math.pow(1.1, e.getPreciseWheelRotation()));
                repaint();
            }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);
        addMouseWheelListener(ma);
    }

    public Camera getCamera() { return d_camera; }
    public void setCamera(Camera camera) { d_camera = camera; repaint(); }
    public void setNav(Nav nav) { d_nav = nav; }
    public void setDisplays(Supplier<? extends Collection<? extends IDisplayable>> displays) { d_displays = displays; }
    public void setOptions(ISceneRenderOptions options) { d_options = options; }
    public void setPickRoot(IPickRoot root) { d_pickRoot = root; }
    public void setClickHandler(BiConsumer<Object, MouseEvent> handler) { d_clickHandler = handler; }
    /** Adds a painter called before (under) or after (over) the displays are drawn. */
    public void addPainter(BiConsumer<Graphics2D, SceneView> painter, boolean under) {
        (under ? d_underlays : d_overlays).add(painter);
    }
    /** The point under the mouse on the plane z = 0, null when the mouse is outside. */
    public Point3d getPointer() { return d_pointer; }

    @Override
    public OpenGLInfo getOpenGLInfo() {
        return new OpenGLInfo("none (stand-in renderer)", "Java2D outline stand-in, no OpenGL",
                              System.getProperty("java.version"));
    }

    /** Fits the camera to box. */
    public void fit(AABox box) {
        d_camera.fit(box, getWidth() > 0 && getHeight() > 0 ? getWidth() / (double) getHeight() : 4 / 3.0);
        repaint();
    }

    /** Size of what is being drawn (the component or a snapshot image). */
    public int getViewWidth() { return d_w; }
    public int getViewHeight() { return d_h; }

    /** Screen position of p in what is being drawn; null when behind the eye. */
    public Point2d project(Point3d p) {
        return d_camera.project(p, d_w, d_h);
    }

    /** Where the ray through the pixel of what is being drawn meets the plane z = z0 (null when parallel or behind). */
    public Point3d pointOnPlane(double x, double y, double z0) {
        Point3d b = new Point3d(), e = new Point3d();
        d_camera.getRay(x, y, d_w, d_h, b, e);
        double dz = e.z - b.z;
        if (Math.abs(dz) < 1e-12)
            return null;
        double t = (z0 - b.z) / dz;
        if (t < 0)
            return null;
        Point3d p = new Point3d();
        p.interpolate(b, e, t);
        return p;
    }

    /** The object under pixel (x, y): the nearest hit of the first pick pass with hits, ties by the session's order. */
    public Object pick(double x, double y) {
        if (d_pickRoot == null)
            return null;
        Point3d b = new Point3d(), e = new Point3d();
        d_camera.getRay(x, y, getWidth(), getHeight(), b, e);
        Vector3d dir = new Vector3d();
        dir.sub(e, b);
        double len = dir.length();
        dir.normalize();
        ITest<AABox> test = box -> IPickable.rayBox(box, b, dir, len) >= 0 ? Containment.INTERSECTS : Containment.OUTSIDE;
        IPickSession s = d_pickRoot.beginPicking();
        for (IPickConfig cfg : s.getPickConfigs()) {
            List<IPickable> found = new ArrayList<>();
            s.find(cfg, test, (o, c) -> found.add(o));
            Object[] best = { null };
            double[] bestDist = { Double.POSITIVE_INFINITY };
            for (IPickable o : found) {
                if (!s.isVisible(cfg, o))
                    continue;
                s.pickPoints(o, (obj, pt, dist) -> {
                    if (!cfg.getClippingRegion().contains(pt))
                        return;
                    double tol = 1e-9 * Math.max(1, dist);
                    if (dist < bestDist[0] - tol || dist <= bestDist[0] + tol && s.compare(obj, best[0]) < 0) {
                        best[0] = obj;
                        bestDist[0] = Math.min(dist, bestDist[0]);
                    }
                }, obj -> s.isVisible(cfg, obj), b, e, dir, test);
            }
            if (best[0] != null)
                return best[0];
        }
        return null;
    }

    @Override
    public BufferedImage renderImage(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Point3d pointer = d_pointer;
        d_pointer = null;
        draw(g, w, h);
        d_pointer = pointer;
        d_w = Math.max(1, getWidth());
        d_h = Math.max(1, getHeight());
        g.dispose();
        return img;
    }

    @Override
    protected void paintComponent(Graphics g) {
        draw((Graphics2D) g, getWidth(), getHeight());
    }

    private void draw(Graphics2D g, int w, int h) {
        d_w = w;
        d_h = h;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(background);
        g.fillRect(0, 0, w, h);
        for (BiConsumer<Graphics2D, SceneView> o : d_underlays)
            o.accept(g, this);
        boolean wire = d_options != null && d_options.get(ISceneRenderOptions.DRAW_WIREFRAME);
        List<IDisplayable> sel = new ArrayList<>();
        for (IDisplayable d : d_displays.get()) {
            if (!d.isVisible())
                continue;
            if (d.isSelected())
                sel.add(d);
            else
                drawBox(g, d.getBounds(), foreground, wire, w, h);
        }
        for (IDisplayable d : sel)
            drawBox(g, d.getBounds(), selection, wire, w, h);
        for (BiConsumer<Graphics2D, SceneView> o : d_overlays)
            o.accept(g, this);
    }

    private void drawBox(Graphics2D g, AABox box, Color c, boolean wire, int w, int h) {
        if (box == null || box.isEmpty())
            return;
        Point2d[] p = new Point2d[8];
        Point3d[] corners = box.getCorners();
        for (int i = 0; i < 8; i++)
            p[i] = d_camera.project(corners[i], w, h);
        if (!wire && d_camera instanceof OrthoCamera && p[0] != null && p[3] != null) {
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 40));
            g.fill(new java.awt.geom.Rectangle2D.Double(Math.min(p[0].x, p[3].x), Math.min(p[0].y, p[3].y),
                                                        Math.abs(p[3].x - p[0].x), Math.abs(p[3].y - p[0].y)));
        }
        g.setColor(c);
        g.setStroke(new BasicStroke(c == selection ? 2f : 1f));
        for (int[] e : EDGES)
            if (p[e[0]] != null && p[e[1]] != null)
                g.draw(new Line2D.Double(p[e[0]].x, p[e[0]].y, p[e[1]].x, p[e[1]].y));
    }
}
