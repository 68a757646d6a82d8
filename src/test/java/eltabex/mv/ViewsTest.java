/*
 * Drives the running application on the Swing event thread to check the 3D, 2D and record views
 * against an FDS model of one wall geometry with a hole through it. The window is built once for
 * the class and held in static fields. Each test imports the model text again before it runs.
 * Every UI step goes through edt, which blocks until the step has run. Tests read the results back
 * through the display manager's map, the selection model and the obstructions looked up by name.
 */
package eltabex.mv;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.TestApp;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.view.ViewMode;
import eltabex.gui.actions.Actions;
import eltabex.io.ImportFDSFile;
import eltabex.recordview.RecordView;

import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.nativebuffered.SceneView;

/** The three views, picking, undo/redo and the record view's apply. */
class ViewsTest {
    /**
     * Twelve triangles, two per side of the box over the eight VERTS in MODEL; each group holds
     * three 1-based vertex indices and a SURF_ID index, as FDS GEOM FACES takes them.
     */
    private static final String BOX = "FACES=1,3,2,1, 1,4,3,1, 5,6,7,1, 5,7,8,1, 1,2,6,1, 1,6,5,1, 2,3,7,1, 2,7,6,1, "
            + "3,4,8,1, 3,8,7,1, 4,1,5,1, 4,5,8,1 /\n";
    /**
     * The wall fills x 1..2, y 1..4, z 0..3, and the hole spans x 0.9..2.1, y 2..3, z 0..3, so it
     * cuts the wall's full height and its top is level with the wall's top at z=3.
     */
    private static final String MODEL = "&HEAD CHID='views' /\n&MESH ID='M1', IJK=10,10,6, XB=0,5,0,5,0,3 /\n"
            + "&SURF ID='S1', COLOR='RED' /\n"
            + "&GEOM ID='wall', SURF_ID='S1', VERTS=1,1,0, 2,1,0, 2,4,0, 1,4,0, 1,1,3, 2,1,3, 2,4,3, 1,4,3, " + BOX
            + "&HOLE ID='door', XB=0.9,2.1,2,3,0,3 /\n";
    /**
     * Set once by buildWindow and shared by every test, so each test sees the state the earlier
     * ones left in the same window.
     */
    private static EltaBex s_app;
    private static PyroMod s_mod;
    private static ModelView s_mv;
    private static JTabbedPane s_tabs;

    @BeforeAll
    static void buildWindow() throws Exception {
        s_app = TestApp.build();
        s_mod = s_app.getMediator();
        s_mv = s_app.get3DView();
        // The first JTabbedPane found is taken as the view tabs, and the indices passed to tab()
        // assume its order.
        s_tabs = TestApp.find(s_app.getMainFrame().getContentPane(), JTabbedPane.class, new ArrayList<>()).get(0);
    }

    @BeforeEach
    void importModel() throws Exception {
        load(MODEL);
    }

    private static void load(String fds) throws Exception {
        // exec's boolean result is asserted, so a failed import task fails the test inside the
        // event-thread call.
        edt(() -> assertTrue(s_mod.getTaskManager().exec(new ImportFDSFile(s_app, s_mod, "views.fds", fds), "Import", 10)));
    }

    private static void edt(Runnable r) throws Exception {
        // invokeAndWait wraps anything r throws, assertion failures included, in an
        // InvocationTargetException, so a failed check on the event thread still fails the test.
        SwingUtilities.invokeAndWait(r);
    }

    /** Selects a tab (0 3D, 1 2D, 2 record) and lets the views follow. */
    private static void tab(int ix) throws Exception {
        edt(() -> s_tabs.setSelectedIndex(ix));
        // The empty run returns only after the events queued by the tab change have been handled.
        edt(() -> { });
    }

    private static IPyroObject obj(String name) {
        // Groups are flattened so members can be found, and null means no obstruction has that
        // name, which the delete tests use.
        return s_mod.getObstructions().flatten().stream().filter(o -> o.getName().equals(name)).findFirst().orElse(null);
    }

    private static List<String> displayed() {
        List<String> names = new ArrayList<>();
        // The lists follow the display map's key order, and the equality checks below rely on that
        // order.
        s_mv.getDisplayManager().getDisplayMap().keySet().forEach(o -> names.add(o.getName()));
        return names;
    }

    /**
     * A depth-first search that returns true at the first node whose toString equals name.
     */
    private static boolean treeHolds(TreeModel m, Object node, String name) {
        if (node.toString().equals(name))
            return true;
        for (int i = 0; i < m.getChildCount(node); i++)
            if (treeHolds(m, m.getChild(node, i), name))
                return true;
        return false;
    }

    @Test
    void modesTreeRecordAndDisplays() throws Exception {
        tab(1);
        assertTrue(s_mv.getMainView().getCamera() instanceof OrthoCamera);
        assertTrue(s_mv.getRenderComp().isShowing());
        assertEquals(ViewMode.MV_2D, s_mod.getViews().getActiveView().getViewMode().get());
        tab(0);
        assertTrue(s_mv.getMainView().getCamera() instanceof PerspectiveCamera);
        tab(2);
        edt(() -> {
            RecordView rv = s_app.getRecordView();
            assertTrue(rv.isVisible());
            String text = TestApp.find(rv, JTextComponent.class, new ArrayList<>()).get(0).getText();
            assertTrue(text.contains("'wall'") && text.contains("&HOLE ID='door'"), text);
            JTree tree = TestApp.find(s_app.getMainFrame().getContentPane(), JTree.class, new ArrayList<>()).get(0);
            assertTrue(treeHolds(tree.getModel(), tree.getModel().getRoot(), "wall"));
            assertTrue(treeHolds(tree.getModel(), tree.getModel().getRoot(), "door"));
            // Only the wall and the hole are in the display map; the mesh and surface records are
            // not.
            assertEquals(List.of("wall", "door"), displayed());
        });
        tab(0);
    }

    @Test
    void pickingPrefersHoleAndClickSelects() throws Exception {
        tab(1);
        edt(() -> {
            // Resetting the view to everything keeps both objects on screen before their points
            // are projected.
            s_mv.getResetToAllAction().actionPerformed(null);
            SceneView sv = s_mv.getRenderComp();
            // the door's top lies level with the wall's: PyroPickRoot's class preference picks the hole
            Point2d door = sv.project(new Point3d(1.5, 2.5, 3));
            assertSame(obj("door"), sv.pick(door.x, door.y));
            // y=1.5 lies outside the hole's y range of 2..3, so only the wall is under this point.
            Point2d wall = sv.project(new Point3d(1.5, 1.5, 3));
            assertSame(obj("wall"), sv.pick(wall.x, wall.y));
            // A press and then a release with button 1 at the wall's point, with a click count of
            // 1, make a plain click.
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
                sv.dispatchEvent(new MouseEvent(sv, id, 0, InputEvent.BUTTON1_DOWN_MASK, (int) wall.x, (int) wall.y, 1,
                                                false, MouseEvent.BUTTON1));
            assertEquals(List.of(obj("wall")), s_mod.getSelectionModel().getSelected());
            assertTrue(s_mv.getDisplayManager().getDisplayObjs(obj("wall")).get(0).isSelected());
        });
        tab(0);
    }

    @Test
    void deleteUndoRedo() throws Exception {
        edt(() -> {
            // Delete acts on the selection, so the wall is selected first.
            s_mod.getSelectionModel().setSelected(List.of(obj("wall")));
            Actions.getDeleteAction().actionPerformed(null);
            assertNull(obj("wall"));
            assertEquals(List.of("door"), displayed());
            Actions.getUndoAction().actionPerformed(null);
            assertNotNull(obj("wall"));
            // contains and not equals, because the wall's place in the display order after undo is
            // not checked.
            assertTrue(displayed().contains("wall"));
            Actions.getRedoAction().actionPerformed(null);
            assertNull(obj("wall"));
            assertEquals(List.of("door"), displayed());
        });
    }

    @Test
    void recordViewApplyKeepsBadRecord() throws Exception {
        RecordView rv = s_app.getRecordView();
        JTextComponent text = TestApp.find(rv, JTextComponent.class, new ArrayList<>()).get(0);
        tab(2);
        edt(() -> {
            // This XB has three values where the win record below has six; the checks expect apply
            // to add nothing, stay modified and keep the text.
            text.setText(text.getText() + "&HOLE ID='bad', XB=1,2,3 /\n");
            rv.applyChanges();
            assertTrue(rv.isModified());
            assertNull(obj("bad"));
            assertTrue(text.getText().contains("ID='bad'"));
        });
        edt(() -> { }); // lets the error report appear
        boolean reported = false;
        // Any dialog that is showing counts as the report and is disposed, so no dialog stays open
        // into the next step.
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing()) {
                reported = true;
                w.dispose();
            }
        assertTrue(reported, "the bad record is reported");
        edt(() -> {
            // Swapping in a complete six-value record lets apply succeed, which clears the
            // modified flag and shows the new hole.
            text.setText(text.getText().replace("&HOLE ID='bad', XB=1,2,3 /", "&HOLE ID='win', XB=3,4,0,1,1,2 /"));
            rv.applyChanges();
            assertFalse(rv.isModified());
            assertNotNull(obj("win"));
            assertTrue(displayed().contains("win"));
        });
        tab(0);
    }

    private static boolean shown(IPyroObject o) {
        // Only the first display object of o is checked.
        return s_mv.getDisplayManager().getDisplayObjs(o).get(0).isVisible();
    }

    /** Edit > Find with the text typed in its prompt (any other dialog is closed). */
    private static void findObjects(String text) throws Exception {
        TestApp.answering(d -> {
            JOptionPane p = (JOptionPane) d.getContentPane().getComponent(0);
            // Only an input prompt gets the text; a message dialog, such as one saying nothing was
            // found, is closed without an answer.
            if (p.getWantsInput())
                p.setInputValue(text);
            d.dispose();
        }, () -> Actions.getFindAction().actionPerformed(null));
    }

    @Test
    void copyPasteRenamesAndFindSelects() throws Exception {
        edt(() -> {
            s_mod.getSelectionModel().setSelected(List.of(obj("door")));
            Actions.getCopyAction().actionPerformed(null);
            Actions.getPasteAction().actionPerformed(null);
            // The pasted copy gets the suffix [1], so its name differs from the original door.
            assertEquals(List.of("wall", "door", "door[1]"), displayed());
        });
        // The test expects a case-insensitive search for part of a name: "OOR[" occurs in
        // "door[1]" but not in "door" or "wall".
        findObjects("OOR[");
        assertEquals(List.of(obj("door[1]")), s_mod.getSelectionModel().getSelected());
        findObjects("no such object");
        // A find that matches nothing leaves the selection empty.
        assertTrue(s_mod.getSelectionModel().getSelected().isEmpty());
    }

    @Test
    void hideShowGroupMembersAsOneStep() throws Exception {
        // With DX=1.0 and I_UPPER=1, MULT repeats the hole for i=0 and i=1 (FDS's I_LOWER defaults
        // to 0), which gives two vents 1 m apart grouped as Vents.
        load(MODEL + "&MULT ID='M', DX=1.0, I_UPPER=1 /\n&HOLE ID='Vents', XB=3,3.5,0,0.5,0,1, MULT_ID='M' /\n");
        edt(() -> {
            // The group is taken from the top-level children, not the flattened list, so the whole
            // group is selected.
            Composite<?> group = (Composite<?>) s_mod.getObstructions().getChildren().stream()
                    .filter(o -> o.getName().equals("Vents")).findFirst().orElseThrow();
            List<? extends IPyroObject> vents = group.flatten();
            assertEquals(2, vents.size());
            s_mod.getSelectionModel().setSelected(List.of(group));
            Actions.getHideNodeAction().actionPerformed(null);
            assertTrue(vents.stream().noneMatch(ViewsTest::shown));
            // A single undo brings both members back, so the hide was one undoable step.
            Actions.getUndoAction().actionPerformed(null);
            assertTrue(vents.stream().allMatch(ViewsTest::shown));
            // The group is still selected, so the vents stay shown while the wall and the door are
            // hidden.
            Actions.getHideUnselectedNodeAction().actionPerformed(null);
            assertTrue(vents.stream().allMatch(ViewsTest::shown));
            assertFalse(shown(obj("wall")) || shown(obj("door")));
            Actions.getShowAllNodesAction().actionPerformed(null);
            assertTrue(shown(obj("wall")) && shown(obj("door")));
        });
    }
}
