// Stand-in for the maker's thunderheadeng.gui class GridBagUtil: adds a component to a GridBagLayout container
// with its cell, insets (top, left, bottom, right), fill, weights and anchor.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

public final class GridBagUtil {
    private GridBagUtil() {
    }

    public static void add(Container c, Component comp, int x, int y, int w, int h, int top, int left, int bottom, int right) {
        add(c, comp, x, y, w, h, top, left, bottom, right, GridBagConstraints.NONE, 0.0, 0.0);
    }

    public static void add(Container c, Component comp, int x, int y, int w, int h, int top, int left, int bottom, int right,
                           int fill, double wx, double wy) {
        add(c, comp, x, y, w, h, top, left, bottom, right, fill, wx, wy, GridBagConstraints.WEST);
    }

    public static void add(Container c, Component comp, int x, int y, int w, int h, int top, int left, int bottom, int right,
                           int fill, double wx, double wy, int anchor) {
        c.add(comp, new GridBagConstraints(x, y, w, h, wx, wy, anchor, fill, new Insets(top, left, bottom, right), 0, 0));
    }
}
