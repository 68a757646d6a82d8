package eltabex.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.mv.PyroDrawProps;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.SolidGeom;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPropsSrc;

/**
 * Geometry helpers of the model: surface lists, clip caps and outlines of
 * display geometry.
 */
public final class GeomUtil {

   private GeomUtil() {
   }

   /** @return one surface when all faces have the same, else surfs itself */
   public static Surface[] optimize(Surface[] surfs) {
      if (surfs.length > 1 && Arrays.stream(surfs).allMatch(s -> s == surfs[0]))
         return new Surface[]{ surfs[0] };
      return surfs;
   }

   /**
    * @return the triangles of geom that the boundary of the clip region cuts
    *         through (some corners inside, some outside): where caps close the
    *         clipped solid
    */
   public static DisplayGeom generateClipCaps(PyroDrawProps props, DisplayGeom geom, ConvexHull region,
                                              IPropsSrc psrc, boolean autoOpacity, IElemSource<Point2d> uvs) {
      Mesh mesh = geom.node.getMesh();
      List<Integer> cut = new ArrayList<>();
      for (int t = 0; t + 2 < mesh.indices.length; t += 3) {
         int in = 0;
         for (int k = 0; k < 3; k++)
            if (region.contains(mesh.vertices[mesh.indices[t + k]]))
               in++;
         if (in > 0 && in < 3)
            for (int k = 0; k < 3; k++)
               cut.add(mesh.indices[t + k]);
      }
      if (cut.isEmpty())
         return DisplayGeom.EMPTY;
      Mesh caps = new Mesh(mesh.vertices, cut.stream().mapToInt(Integer::intValue).toArray(), (byte) 2);
      return new DisplayGeom(GeomNodeUtil.newNode(new SolidGeom(caps)));
   }

   /** @return the edges of the triangles of geom as lines (each edge once) */
   public static DisplayGeom convertToOutline(DisplayGeom geom) {
      Mesh mesh = geom.node.getMesh();
      Map<String,int[]> edges = new HashMap<>();
      for (int t = 0; t + 2 < mesh.indices.length; t += 3)
         for (int k = 0; k < 3; k++) {
            int a = mesh.indices[t + k], b = mesh.indices[t + (k + 1) % 3];
            edges.putIfAbsent(Math.min(a, b) + "_" + Math.max(a, b), new int[]{ a, b });
         }
      int[] lines = edges.values().stream().flatMapToInt(Arrays::stream).toArray();
      Point3d[] verts = mesh.vertices;
      return new DisplayGeom(GeomNodeUtil.newNode(new SolidGeom(new Mesh(verts, lines, (byte) 1))));
   }
}
