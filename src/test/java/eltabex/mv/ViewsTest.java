package eltabex.mv;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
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
import eltabex.domain.IPyroObject;
import eltabex.domain.view.ViewMode;
import eltabex.gui.actions.Actions;
import eltabex.io.ImportFDSFile;
import eltabex.recordview.RecordView;

import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.nativebuffered.SceneView;

/** Jobs J12/J13: the three views, picking, undo/redo and the record view's apply. */
class ViewsTest {
    private static final String BOX = "FACES=1,3,2,1, 1,4,3,1, 5,6,7,1, 5,7,8,1, 1,2,6,1, 1,6,5,1, 2,3,7,1, 2,7,6,1, "
            + "3,4,8,1, 3,8,7,1, 4,1,5,1, 4,5,8,1 /\n";
    private static final String MODEL = "&HEAD CHID='views' /\n&MESH ID='M1', IJK=10,10,6, XB=0,5,0,5,0,3 /\n"
            + "&SURF ID='S1', COLOR='RED' /\n"
            + "&GEOM ID='wall', SURF_ID='S1', VERTS=1,1,0, 2,1,0, 2,4,0, 1,4,0, 1,1,3, 2,1,3, 2,4,3, 1,4,3, " + BOX
            + "&HOLE ID='door', XB=0.9,2.1,2,3,0,3 /\n";
    private static EltaBex s_app;
    private static PyroMod s_mod;
    private static ModelView s_mv;
    private static JTabbedPane s_tabs;

    @BeforeAll
    static void buildWindow() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            s_app = new EltaBex();
            JFrame f = s_app.getMainFrame();
            Component tree = s_app.createTreeView();
            s_tabs = (JTabbedPane) s_app.createViewModes();
            f.getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tree, s_tabs));
            s_app.nowCreateMenuBar();
            try {
                var tb = EltaBex.class.getDeclaredMethod("createToolbar");
                tb.setAccessible(true);
                tb.invoke(s_app);
            }
            catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            f.setSize(1000, 700);
            f.setVisible(true);
            s_mod = s_app.getMediator();
            s_mv = s_app.get3DView();
        });
    }

    @BeforeEach
    void importModel() throws Exception {
        File fds = File.createTempFile("views", ".fds");
        Files.writeString(fds.toPath(), MODEL);
        edt(() -> assertTrue(s_mod.getTaskManager().exec(new ImportFDSFile(s_app, s_mod, fds.getPath()), "Import", 10)));
    }

    private static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Selects a tab (0 3D, 1 2D, 2 record) and lets the views follow. */
    private static void tab(int ix) throws Exception {
        edt(() -> s_tabs.setSelectedIndex(ix));
        edt(() -> { });
    }

    private static IPyroObject obj(String name) {
        return s_mod.getObstructions().flatten().stream().filter(o -> o.getName().equals(name)).findFirst().orElse(null);
    }

    private static List<String> displayed() {
        List<String> names = new ArrayList<>();
        s_mv.getDisplayManager().getDisplayMap().keySet().forEach(o -> names.add(o.getName()));
        return names;
    }

    private static <T> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k))
                return type.cast(k);
            T t = k instanceof Container ? find((Container) k, type) : null;
            if (t != null)
                return t;
        }
        return null;
    }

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
            String text = find(rv, JTextComponent.class).getText();
            assertTrue(text.contains("'wall'") && text.contains("&HOLE ID='door'"), text);
            JTree tree = find(s_app.getMainFrame().getContentPane(), JTree.class);
            assertTrue(treeHolds(tree.getModel(), tree.getModel().getRoot(), "wall"));
            assertTrue(treeHolds(tree.getModel(), tree.getModel().getRoot(), "door"));
            assertEquals(List.of("wall", "door"), displayed());
        });
        tab(0);
    }

    @Test
    void pickingPrefersHoleAndClickSelects() throws Exception {
        tab(1);
        edt(() -> {
            s_mv.getResetToAllAction().actionPerformed(null);
            SceneView sv = s_mv.getRenderComp();
            // the door's top lies level with the wall's: PyroPickRoot's class preference picks the hole
            Point2d door = sv.project(new Point3d(1.5, 2.5, 3));
            assertSame(obj("door"), sv.pick(door.x, door.y));
            Point2d wall = sv.project(new Point3d(1.5, 1.5, 3));
            assertSame(obj("wall"), sv.pick(wall.x, wall.y));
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
            s_mod.getSelectionModel().setSelected(List.of(obj("wall")));
            Actions.getDeleteAction().actionPerformed(null);
            assertNull(obj("wall"));
            assertEquals(List.of("door"), displayed());
            Actions.getUndoAction().actionPerformed(null);
            assertNotNull(obj("wall"));
            assertTrue(displayed().contains("wall"));
            Actions.getRedoAction().actionPerformed(null);
            assertNull(obj("wall"));
            assertEquals(List.of("door"), displayed());
        });
    }

    @Test
    void recordViewApplyKeepsBadRecord() throws Exception {
        RecordView rv = s_app.getRecordView();
        JTextComponent text = find(rv, JTextComponent.class);
        tab(2);
        edt(() -> {
            text.setText(text.getText() + "&HOLE ID='bad', XB=1,2,3 /\n");
            rv.applyChanges();
            assertTrue(rv.isModified());
            assertNull(obj("bad"));
            assertTrue(text.getText().contains("ID='bad'"));
        });
        edt(() -> { }); // lets the error report appear
        boolean reported = false;
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing()) {
                reported = true;
                w.dispose();
            }
        assertTrue(reported, "the bad record is reported");
        edt(() -> {
            text.setText(text.getText().replace("&HOLE ID='bad', XB=1,2,3 /", "&HOLE ID='win', XB=3,4,0,1,1,2 /"));
            rv.applyChanges();
            assertFalse(rv.isModified());
            assertNotNull(obj("win"));
            assertTrue(displayed().contains("win"));
        });
        tab(0);
    }
}
