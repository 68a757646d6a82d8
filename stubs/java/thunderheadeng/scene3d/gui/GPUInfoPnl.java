// Stand-in for the maker's thunderheadeng.scene3d class GPUInfoPnl: shows the graphics driver info of the view's render surface.
package thunderheadeng.scene3d.gui;

import java.awt.GridLayout;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import thunderheadeng.scene3d.nativebuffered.IRenderSurface;

public class GPUInfoPnl extends JPanel {
    private static final long serialVersionUID = 1L;

    /** @param selectable show the values in read-only text fields that can be copied from */
    public GPUInfoPnl(Supplier<IRenderSurface.OpenGLInfo> info, boolean selectable) {
        super(new GridLayout(0, 2, 6, 2));
        IRenderSurface.OpenGLInfo i = info.get();
        String[][] rows = { { "Vendor:", i == null ? "" : i.vendor }, { "Renderer:", i == null ? "" : i.renderer },
                            { "Version:", i == null ? "" : i.version } };
        for (String[] row : rows) {
            add(new JLabel(row[0]));
            JComponent val;
            if (selectable) {
                JTextField f = new JTextField(row[1]);
                f.setEditable(false);
                val = f;
            } else
                val = new JLabel(row[1]);
            add(val);
        }
    }
}
