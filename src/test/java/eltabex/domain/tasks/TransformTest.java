/*
 * Runs the rotate and scale dialogs' transform tasks on a hole and a GEOM obstruction imported
 * into a shared application, then checks undo and redo, and how degrees of freedom choose the
 * rotate dialog's angle control. The dialogs are never shown: private fields are set and the
 * private taskTransform and getDOF are called by reflection. Each task returned goes through the
 * model's task manager, which is what makes undo and redo possible.
 */
package eltabex.domain.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.NonSI;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import eltabex.TestApp;
import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.Obstruction;
import eltabex.gui.geom.RotateDialog;
import eltabex.gui.geom.ScaleDialog;
import eltabex.gui.geom.TransformDialog;
import eltabex.io.ImportFDSFile;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.gui.ValueField;
import thunderheadeng.units.UnitDouble;

/**
 * Rotate and Scale dialogs' tasks on imported objects (behind the licence check), undo/redo
 * and the DOF rules.
 */
class TransformTest {
   /**
    * One mesh, a hole spanning x 1 to 2, and a four-faced GEOM inside the unit cube.
    */
   private static final String FDS = "&HEAD CHID='t' /\n&MESH IJK=2,2,2, XB=0,1,0,1,0,1 /\n"
      + "&HOLE ID='h', XB=1,2,0,1,0,1 /\n"
      + "&GEOM ID='g', VERTS=0,0,0, 1,0,0, 0,1,0, 0,0,1, FACES=1,3,2,1, 1,2,4,1, 1,4,3,1, 2,3,4,1, SURF_ID='INERT' /\n&TAIL /\n";
   private static EltaBex s_app;
   private PyroMod d_mod;
   private Hole d_hole;
   private Obstruction d_geom;

   @BeforeEach
   void importModel() throws Exception {
      // Built once and kept across tests, while every test imports the records again.
      if (s_app == null)
         s_app = TestApp.build(); // the licence stand-in refuses: showApp() is not called
      SwingUtilities.invokeAndWait(() -> {
         d_mod = s_app.getMediator();
         assertTrue(d_mod.getTaskManager().exec(new ImportFDSFile(s_app, d_mod, "t.fds", FDS), "import", 2));
      });
      // The first Hole and the first Obstruction in the model; the hole is not counted among the
      // Obstruction results, so d_geom is the GEOM.
      d_hole = d_mod.getObstructions().flatten(Hole.class).get(0);
      d_geom = d_mod.getObstructions().flatten(Obstruction.class).get(0);
   }

   /**
    * The declaring class is given because the field may sit in a superclass of o's runtime class,
    * as TransformDialog's fields do for a ScaleDialog.
    */
   private static Object field(Object o, Class<?> decl, String name) throws Exception {
      Field f = decl.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   private static Object getDOF(TransformDialog dlg) throws Exception {
      Method m = TransformDialog.class.getDeclaredMethod("getDOF");
      m.setAccessible(true);
      return m.invoke(dlg);
   }

   private void run(TransformDialog dlg, IPyroObject obj) throws Exception {
      // Looked up on the runtime class, so each dialog's own taskTransform is called.
      Method m = dlg.getClass().getDeclaredMethod("taskTransform", Collection.class);
      m.setAccessible(true);
      assertTrue(d_mod.getTaskManager().exec((TransformTask) m.invoke(dlg, List.of(obj)), "t", 1));
   }

   /**
    * Compares in record order min x, max x, min y, max y, min z, max z, within 1e-9.
    */
   private static void assertBox(AABox b, double... xb) {
      double[] got = { b.getMin().x, b.getMax().x, b.getMin().y, b.getMax().y, b.getMin().z, b.getMax().z };
      for (int i = 0; i < 6; i++)
         assertEquals(xb[i], got[i], 1e-9, b.toString());
   }

   @Test
   @SuppressWarnings("unchecked")
   void rotateHoleAndScaleGeomWithCopiesThenUndo() throws Exception {
      RotateDialog rd = new RotateDialog(d_mod, List.of(d_hole));
      ((JComboBox<UnitDouble>) field(rd, RotateDialog.class, "d_angleCB"))
         .setSelectedItem(new UnitDouble(90, NonSI.DEGREE_ANGLE));
      run(rd, d_hole);
      // A 90° turn takes (x, y) to (-y, x): x 1 to 2 and y 0 to 1 become x -1 to 0 and y 1 to 2,
      // while z stays 0 to 1.
      assertBox(d_hole.getBounds(), -1, 0, 1, 2, 0, 1);

      ScaleDialog sd = new ScaleDialog(d_mod, List.of(d_geom));
      ((ValueField<Double>) field(sd, ScaleDialog.class, "d_sx")).setValue(2.0);
      ((AbstractButton) field(sd, TransformDialog.class, "d_copy")).setSelected(true);
      ((ValueField<Integer>) field(sd, TransformDialog.class, "d_numCopies")).setValue(2);
      run(sd, d_geom);
      List<Obstruction> geoms = d_mod.getObstructions().flatten(Obstruction.class);
      // The original and two copies make three GEOMs, their max x being 1, 2 and 4.
      assertEquals(3, geoms.size());
      for (int k = 0; k < 3; k++) // copy k is the original scaled k times, placed after it and renamed
         assertBox(geoms.get(k).getBounds(), 0, Math.pow(2, k), 0, 1, 0, 1);
      assertEquals(List.of("g", "g[1]", "g[2]"), geoms.stream().map(IPyroObject::getName).toList());

      // Two undos reverse the scale with its copies and then the rotate, newest first.
      d_mod.getTaskManager().undo();
      d_mod.getTaskManager().undo();
      assertEquals(List.of(d_geom), d_mod.getObstructions().flatten(Obstruction.class));
      assertBox(d_hole.getBounds(), 1, 2, 0, 1, 0, 1);
      // Redo reapplies only the older task, the rotate.
      d_mod.getTaskManager().redo();
      assertBox(d_hole.getBounds(), -1, 0, 1, 2, 0, 1);
   }

   @Test
   void dofRules() throws Exception {
      assertSame(IDOF.ALIGNED, d_hole.getDOF());
      assertSame(IDOF.FREE, d_geom.getDOF());
      // The mesh is aligned as well.
      assertSame(IDOF.ALIGNED, d_mod.getGridManager().flatten().get(0).getDOF());
      Composite<IPyroObject> group = new Composite<>("grp");
      assertSame(IDOF.FREE, group.getDOF());
      group.addChild(0, d_geom.copy());
      group.addChild(1, d_hole.copy());
      assertSame(IDOF.ALIGNED, group.getDOF()); // the most restricted member rules

      // With the hole and the GEOM selected together, the dialog takes ALIGNED, as the group above
      // did.
      RotateDialog onHole = new RotateDialog(d_mod, List.of(d_hole, d_geom));
      assertSame(IDOF.ALIGNED, getDOF(onHole));
      assertTrue(((JComponent) field(onHole, RotateDialog.class, "d_angleCB")).isVisible()); // 90-degree steps only
      // The GEOM alone stays FREE, so the dialog shows the free angle field instead of the list.
      RotateDialog onGeom = new RotateDialog(d_mod, List.of(d_geom));
      assertSame(IDOF.FREE, getDOF(onGeom));
      assertTrue(((JComponent) field(onGeom, RotateDialog.class, "d_angle")).isVisible()); // any angle
   }
}
