// Stand-in for the maker's thunderheadeng.gui class GridBagHelper: lays out rows of a form in a GridBagLayout.
// A row is a list of cells: a Component (a String becomes a label), each optionally followed by its column span
// (Integer; 0 = REMAINING, the rest of the row), its x weight (Double, also fills horizontally) and its Anchor.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JSeparator;

public class GridBagHelper {
    public static final int REMAINING = GridBagConstraints.REMAINDER;
    private static final int INDENT = 12, COL_GAP = 6;

    public enum Anchor {
        CENTER(GridBagConstraints.CENTER);

        final int d_value;

        Anchor(int value) { d_value = value; }
    }

    /** Vertical space above each row but the first. */
    public int d_rowSpace = 6;
    private final Container d_container;
    private final boolean d_center;
    private int d_row, d_maxCol, d_indent;

    public GridBagHelper(Container c) { this(c, false); }

    /** @param center whether cells are centered rather than left-aligned by default */
    public GridBagHelper(Container c, boolean center) {
        d_container = c;
        d_center = center;
        c.setLayout(new GridBagLayout());
    }

    public void indent() { d_indent += INDENT; }

    public void unindent() { d_indent = Math.max(0, d_indent - INDENT); }

    public void addRow(Object... cells) { add(d_indent, cells); }

    /** Adds a row indented one step further than addRow. */
    public void addIdentRow(Object... cells) { add(d_indent + INDENT, cells); }

    /** Adds comp across the whole row, filling it horizontally. */
    public void addFilledRow(Component comp) { add(d_indent, comp, REMAINING, 1.0); }

    public void addTitle(String title) { addFilledRow(new TitleSeparator(title)); }

    public void addSeparator() { addFilledRow(new JSeparator()); }

    /** Ends the form: the space left over goes below and right of the rows. */
    public void finalizeRows() {
        d_container.add(Box.createGlue(), new GridBagConstraints(d_maxCol, d_row, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        d_row++;
    }

    private void add(int indent, Object... cells) {
        List<GridBagConstraints> gcs = new ArrayList<>();
        List<Component> comps = new ArrayList<>();
        GridBagConstraints gc = null;
        for (Object o : cells) {
            if (o instanceof String s)
                o = new guiLabel(s);
            if (o instanceof Component c) {
                gc = new GridBagConstraints();
                gc.anchor = d_center ? GridBagConstraints.CENTER : GridBagConstraints.WEST;
                comps.add(c);
                gcs.add(gc);
            } else if (gc != null && o instanceof Integer w) {
                gc.gridwidth = w;
            } else if (gc != null && o instanceof Double wx) {
                gc.weightx = wx;
                if (wx > 0)
                    gc.fill = GridBagConstraints.HORIZONTAL;
            } else if (gc != null && o instanceof Anchor a) {
                gc.anchor = a.d_value;
            }
        }
        int col = 0;
        for (int i = 0; i < comps.size(); i++) {
            gc = gcs.get(i);
            gc.gridx = col;
            gc.gridy = d_row;
            gc.insets = new Insets(d_row > 0 ? d_rowSpace : 0, i == 0 ? indent : COL_GAP, 0, 0);
            if (gc.gridwidth != REMAINING)
                col += gc.gridwidth;
            d_container.add(comps.get(i), gc);
        }
        d_maxCol = Math.max(d_maxCol, col + 1);
        d_row++;
    }
}
