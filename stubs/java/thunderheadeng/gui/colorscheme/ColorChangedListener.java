// Stand-in for the maker's thunderheadeng.gui.colorscheme interface ColorChangedListener: told when the current
// color scheme changes.
package thunderheadeng.gui.colorscheme;

public interface ColorChangedListener {
    void colorsChanged(ColorScheme s);
}
