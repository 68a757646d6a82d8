package eltabex.gui;

import javax.swing.ImageIcon;

/**
 * Loads the icons of EltaBex and of the framework from the class path.
 */
public class PyroGuiUtil {

    /** Loads an image of the framework (thunderheadeng/gui/graphics). */
    public static ImageIcon loadTeciIcon(String name) {
        return loadIcon("thunderheadeng/gui/graphics/" + name);
    }

    /** Loads an image of EltaBex (eltabex/icons). */
    public static ImageIcon loadEltaBexIcon(String name) {
        return loadIcon("eltabex/icons/" + name);
    }

    public static ImageIcon loadIcon(String path) {
        return new ImageIcon(PyroGuiUtil.class.getClassLoader().getResource(path));
    }
}
