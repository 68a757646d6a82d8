// Stand-in for the maker's thunderheadeng.scene3d class MultiFunc: a tool function that passes clicks to the active one of several.
package thunderheadeng.scene3d.navtools;

import java.awt.event.MouseEvent;

public class MultiFunc implements IToolFunction<CursorTool> {
    private final IToolFunction<CursorTool>[] d_funcs;
    private int d_active;

    @SafeVarargs
    public MultiFunc(IToolFunction<CursorTool>... funcs) {
        d_funcs = funcs;
    }

    public void setActive(int ix) {
        d_active = ix;
    }

    public IToolFunction<CursorTool> getActiveFunc(CursorTool tool) {
        return d_funcs[d_active];
    }

    @Override
    public void clicked(CursorTool tool, Object picked, MouseEvent e) {
        getActiveFunc(tool).clicked(tool, picked, e);
    }
}
