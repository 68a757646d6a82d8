/*
 * Checks that the snapshot dialog writes an image of the entered size, in the format the file's
 * extension selects. snapshot() opens the modal dialog asynchronously, polls for it to show, fills
 * in width and height and presses OK, then waits until the file has content.
 */
package eltabex.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.TestApp;
import eltabex.EltaBex;
import eltabex.PyroPrefs;

import thunderheadeng.gui.ValueField;

/** File > Snapshot, behind the licence check. */
class SnapshotTest {

    static EltaBex app;

    @BeforeAll
    static void startApp() throws Exception {
        app = TestApp.build();
    }

    /** Opens the snapshot dialog for file, enters the size and presses OK. */
    static void snapshot(File file, int w, int h) throws Exception {
        // invokeLater, because a modal dialog opened inside invokeAndWait would block this thread
        // until the dialog closed.
        SwingUtilities.invokeLater(() -> new SnapshotDialog(app.getMainFrame(), app, app.get3DView(), file).doModal());
        SnapshotDialog dlg = null;
        for (int i = 0; i < 100 && dlg == null; i++) {
            Thread.sleep(100);
            for (Window win : Window.getWindows())
                if (win instanceof SnapshotDialog && win.isVisible()) dlg = (SnapshotDialog) win;
        }
        assertNotNull(dlg, "the snapshot dialog shows");
        SnapshotDialog d = dlg;
        SwingUtilities.invokeAndWait(() -> {
            var fields = TestApp.find(d, ValueField.class, new ArrayList<>());
            fields.get(0).setText(Integer.toString(w));
            fields.get(1).setText(Integer.toString(h));
            d.getButton(SnapshotDialog.OK).doClick();
        });
        // length() is 0 both before the file exists and while it is still empty; waits at most
        // about 10 s.
        for (int i = 0; i < 100 && file.length() == 0; i++) Thread.sleep(100);
        SwingUtilities.invokeAndWait(() -> {}); // the event thread has finished writing
    }

    @Test
    void snapshotOfTheAskedSize(@TempDir Path dir) throws Exception {
        File png = dir.resolve("view.png").toFile();
        snapshot(png, 640, 480);
        BufferedImage img = ImageIO.read(png);
        assertEquals(640, img.getWidth());
        assertEquals(480, img.getHeight());
        // The entered width is remembered as a preference.
        assertEquals(640, PyroPrefs.getInt(PyroPrefs.LastScreenShotWidth));
        File bmp = dir.resolve("view.bmp").toFile();
        snapshot(bmp, 320, 200);
        assertEquals(200, ImageIO.read(bmp).getHeight());
        File ppm = dir.resolve("view.ppm").toFile();
        snapshot(ppm, 30, 20);
        assertTrue(new String(Files.readAllBytes(ppm.toPath()), 0, 12).startsWith("P6\n30 20\n255"));
        // A binary PPM is its 13-byte header "P6\n30 20\n255\n" plus 3 bytes per pixel: 13 + 30 x
        // 20 x 3 = 1813 bytes.
        assertEquals(13 + 30 * 20 * 3, ppm.length());
    }
}
