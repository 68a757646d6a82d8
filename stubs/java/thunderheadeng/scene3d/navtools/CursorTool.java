// Stand-in for the maker's thunderheadeng.scene3d class CursorTool: the view's pointer tool, handing clicks to its function.
package thunderheadeng.scene3d.navtools;

import java.awt.event.MouseEvent;

import thunderheadeng.gui.tool.Tool;

public class CursorTool extends Tool {
    private final IToolFunction<CursorTool> d_func;

    public CursorTool(IToolFunction<CursorTool> func) {
        d_func = func;
    }

    public IToolFunction<CursorTool> getFunction() {
        return d_func;
    }

    public void clicked(Object picked, MouseEvent e) {
        d_func.clicked(this, picked, e);
    }
}
