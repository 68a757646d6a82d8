/*
 * Models a rectangular computational mesh as a minimum corner plus, for each axis, a list of cell
 * widths in meters, so the maximum corner is always derived by summing widths. Both constructors
 * convert unit values into this form, and a uniform mesh is simply equal widths. transform remaps
 * the width lists when axes are swapped, scaled or flipped, and copy clones the arrays so that
 * copies do not share them.
 */
package eltabex.domain;

import java.awt.Color;
import java.util.Arrays;

import javax.vecmath.Matrix4d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * A computational mesh (FDS MESH): a box divided into cells along each axis,
 * uniformly or stretched (TRNX/TRNY/TRNZ). Lengths are held in meters.
 */
public class Grid extends APyroObject implements IPyroGeomSrc {
   private static final long serialVersionUID = 1L;
   /**
    * Every length stored in this class is in this unit, and the getters wrap values back into unit
    * objects.
    */
   private static final Unit LU = SI.METER;

   private double[] d_min;
   /**
    * Index 0, 1 and 2 are X, Y and Z; the number of widths on an axis is its cell count.
    */
   private double[][] d_cells; // cell widths per axis
   private String d_fyi;
   private Color d_color;
   private Boolean d_evacuation, d_evacHumans;
   private Double d_evacZOffset;

   public Grid(String name, UnitPoint3D min, UnitPoint3D max, int i, int j, int k) {
      this(name, min, max, makeUniformDivisions(i, min.xu(), max.xu()),
           makeUniformDivisions(j, min.yu(), max.yu()), makeUniformDivisions(k, min.zu(), max.zu()));
   }

   /** @param dx the cell widths along X (likewise dy, dz) */
   public Grid(String name, UnitPoint3D min, UnitPoint3D max, UnitDouble[] dx, UnitDouble[] dy, UnitDouble[] dz) {
      super(name);
      d_min = new double[]{ min.x(LU), min.y(LU), min.z(LU) };
      d_cells = new double[][]{ toMeters(dx), toMeters(dy), toMeters(dz) };
   }

   private static double[] toMeters(UnitDouble[] divs) {
      return Arrays.stream(divs).mapToDouble(d -> d.getValue(LU)).toArray();
   }

   /** @return n equal cell widths spanning min to max */
   public static UnitDouble[] makeUniformDivisions(int n, UnitDouble min, UnitDouble max) {
      UnitDouble[] divs = new UnitDouble[n];
      // For example, n = 4 from 0 m to 2 m fills four widths of 0.5 m, with the same object in
      // every slot. n = 0 yields an empty array.
      Arrays.fill(divs, new UnitDouble((max.getValue(LU) - min.getValue(LU)) / n, LU));
      return divs;
   }

   public UnitPoint3D getMin() {
      return new UnitPoint3D(d_min[0], d_min[1], d_min[2], LU);
   }

   public UnitPoint3D getMax() {
      return new UnitPoint3D(max(0), max(1), max(2), LU);
   }

   private double max(int axis) {
      // Adds the widths to the minimum. For example, a minimum of 1 m with widths 0.5, 0.5 and 1
      // gives a maximum of 3 m.
      double m = d_min[axis];
      for (double w : d_cells[axis])
         m += w;
      return m;
   }

   public int getNumCells(int axis) {
      return d_cells[axis].length;
   }

   /** @return the cell widths along axis (0 X, 1 Y, 2 Z) */
   public UnitDouble[] getDivisions(int axis) {
      return Arrays.stream(d_cells[axis]).mapToObj(w -> new UnitDouble(w, LU)).toArray(UnitDouble[]::new);
   }

   /** @return true if the cells along axis have one width (no TRN record needed) */
   public boolean isUniform(int axis) {
      double[] c = d_cells[axis];
      // The relative tolerance of one part in a billion of the first width absorbs rounding from
      // unit conversion. An axis with no cells skips the loop and counts as uniform.
      for (double w : c)
         if (Math.abs(w - c[0]) > 1e-9 * Math.abs(c[0]))
            return false;
      return true;
   }

   public String getFYI() { return d_fyi; }

   public void setFYI(String fyi) { d_fyi = fyi; }

   public Color getColor() { return d_color; }

   public void setColor(Color color) {
      d_color = color;
      fire(eltabex.PyroMod.EVT_APPEARANCE);
   }

   public void setCustomFDSProps(CustomFDSProps props) {
      setCustomFDSProps("MESH", props);
   }

   @Override
   protected String getFDSType() { return "MESH"; }

   public Boolean getEvacuation() { return d_evacuation; }

   public void setEvacuation(Boolean evac) { d_evacuation = evac; }

   public Boolean getEvacHumans() { return d_evacHumans; }

   public void setEvacHumans(Boolean evacHumans) { d_evacHumans = evacHumans; }

   public UnitDouble getEvacZOffset() {
      return d_evacZOffset == null ? null : new UnitDouble(d_evacZOffset, LU);
   }

   public void setEvacZOffset(UnitDouble offset) {
      d_evacZOffset = offset == null ? null : offset.getValue(LU);
   }

   public AABox getBounds() {
      return new AABox(d_min[0], d_min[1], d_min[2], max(0), max(1), max(2));
   }

   public DisplayGeom getDisplayGeom(IDisplayProps props) {
      return new PyroDisplayGeom(GeomNodeUtil.newNode(new AABoxGeom(getBounds())), 1);
   }

   public IDOF getDOF() {
      return IDOF.ALIGNED;
   }

   /**
    * Moves the mesh to the bounds of its box after xform; each new axis takes
    * the cells of the old axis mapped onto it (scaled, reversed if flipped).
    */
   public void transform(ITransform xform) {
      AABox box = getBounds().transform(xform);
      Matrix4d m = xform.getMatrix();
      double[][] cells = new double[3][];
      for (int a = 0; a < 3; a++) {
         // For new axis a, picks the source axis b with the largest matrix entry in row a. For
         // example, a 90° turn about Z has row 0 = (0, -1, 0), so X takes Y's cells, reversed
         // because the entry is negative.
         int b = 0;
         for (int k = 1; k < 3; k++)
            if (Math.abs(m.getElement(a, k)) > Math.abs(m.getElement(a, b)))
               b = k;
         double f = m.getElement(a, b);
         int n = d_cells[b].length;
         cells[a] = new double[n];
         // Widths are scaled by the entry's magnitude. For example, Y widths 1, 2, 3 under a
         // factor of -2 become 6, 4, 2 on X.
         for (int c = 0; c < n; c++)
            cells[a][c] = Math.abs(f) * d_cells[b][f < 0 ? n - 1 - c : c];
      }
      // The new minimum comes from the transformed box, not from d_min, so any translation enters
      // only through the box.
      d_min = new double[]{ box.getMin().x, box.getMin().y, box.getMin().z };
      d_cells = cells;
      fire();
   }

   @Override
   public Grid copy() {
      Grid g = (Grid) super.copy();
      // The arrays are cloned so that editing or transforming the copy leaves the original's cells
      // alone, since clone by itself would share them.
      g.d_min = d_min.clone();
      g.d_cells = new double[][]{ d_cells[0].clone(), d_cells[1].clone(), d_cells[2].clone() };
      return g;
   }
}
