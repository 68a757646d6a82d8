/*
 * Lets the user choose a pixel size (1 to 16384 in each direction) and whether to stamp the logo
 * on the image. On OK it stores these choices as the next defaults and renders the model view
 * off-screen at that size. The file's extension picks how the image is written: ppm and tga are
 * written here byte by byte, and every other type goes to ImageIO. A type that neither path
 * handles leads to an error message instead of a file.
 */
package eltabex.gui;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.mv.ModelView;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.IntVR;

/**
 * Asks the size of a snapshot of the model view and writes it to an image file of the type of its extension.
 */
public class SnapshotDialog extends guiDialog {

    private static final long serialVersionUID = 6208364913125539128L;
    private final ModelView d_view;
    private final File d_file;
    private final ValueField<Integer> d_width = ValueFields.intFld(IntVR.between(1, 16384, true, true));
    private final ValueField<Integer> d_height = ValueFields.intFld(IntVR.between(1, 16384, true, true));
    private final guiCheckBox d_button = new guiCheckBox(Intl.intl("Show EltaBex button"));

    public SnapshotDialog(Frame owner, EltaBex app, ModelView view, File file) {
        super(owner, Intl.intl("Snapshot"), OK | CANCEL);
        d_view = view;
        d_file = file;
        d_width.setValue(PyroPrefs.getInt(PyroPrefs.LastScreenShotWidth));
        d_height.setValue(PyroPrefs.getInt(PyroPrefs.LastScreenShotHeight));
        d_button.setSelected(PyroPrefs.getBoolean(PyroPrefs.LastScreenShotPyroButton));
        d_width.setColumns(6);
        d_height.setColumns(6);
        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addIdentRow(new guiLabel(Intl.intl("Width:")), d_width);
        gb.addIdentRow(new guiLabel(Intl.intl("Height:")), d_height);
        gb.addIdentRow(d_button, 0);
        gb.finalizeRows();
        pack();
        setLocationRelativeTo(owner);
    }

    /** Shows the dialog; OK writes the snapshot. */
    public int doModal() {
        int res = super.doModal();
        // A result of 1 means OK. The choices are stored before the image is written, so they are
        // kept even when writing fails.
        if (res == 1) {
            PyroPrefs.set(PyroPrefs.LastScreenShotWidth, d_width.getValue(), false);
            PyroPrefs.set(PyroPrefs.LastScreenShotHeight, d_height.getValue(), false);
            PyroPrefs.set(PyroPrefs.LastScreenShotPyroButton, d_button.isSelected(), true);
            try {
                if (!writeSnapshot())
                    JOptionPane.showMessageDialog(getOwner(), String.format(Intl.intl("Images of type %s cannot be written."), ext()),
                            Intl.intl("Snapshot"), JOptionPane.ERROR_MESSAGE);
            } catch (IOException e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(getOwner(), Intl.intl("An error occurred writing the file") + ":\n" + e.getMessage(),
                        Intl.intl("File Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
        return res;
    }

    private String ext() {
        String n = d_file.getName();
        // Takes the text after the last dot and lowercases it, so "View.PNG" gives "png". A name
        // without a dot gives the whole name as the type.
        return n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    /** Renders the view at the chosen size and writes it; false if the file type cannot be written. */
    private boolean writeSnapshot() throws IOException {
        BufferedImage img = d_view.getRenderComp().renderImage(d_width.getValue(), d_height.getValue());
        if (d_button.isSelected()) {
            ImageIcon logo = PyroGuiUtil.loadEltaBexIcon("EltaBexLogo60.png");
            Graphics2D g = img.createGraphics();
            // Draws the logo 8 pixels in from the bottom-right corner. For an image 800 pixels
            // wide and a logo 60 pixels wide, x = 800 - 60 - 8 = 732.
            g.drawImage(logo.getImage(), img.getWidth() - logo.getIconWidth() - 8, img.getHeight() - logo.getIconHeight() - 8, null);
            g.dispose();
        }
        String type = ext();
        boolean ppm = type.equals("ppm");
        if (ppm || type.equals("tga")) {
            int w = img.getWidth(), h = img.getHeight();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(d_file)))) {
                if (ppm) out.writeBytes("P6\n" + w + " " + h + "\n255\n");
                else out.write(new byte[] { 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8), 24, 0x20 });
                // Rows go from top to bottom, and each pixel goes out as 3 bytes through the
                // buffered stream.
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++) {
                        // getRGB returns a packed ARGB int. PPM takes red, green, blue (shifts 16,
                        // 8, 0) and TGA takes blue, green, red (shifts 0, 8, 16). The alpha byte
                        // is dropped in both.
                        int c = img.getRGB(x, y);
                        out.write(new byte[] { (byte) (c >> (ppm ? 16 : 0)), (byte) (c >> 8), (byte) (c >> (ppm ? 0 : 16)) });
                    }
            }
            return true;
        }
        // ImageIO knows TIFF by the name "tiff", so a .tif file is mapped to it. ImageIO.write
        // returns false when it has no writer for the type, and doModal turns that into the
        // cannot-be-written message.
        return ImageIO.write(img, type.equals("tif") ? "tiff" : type, d_file);
    }
}
