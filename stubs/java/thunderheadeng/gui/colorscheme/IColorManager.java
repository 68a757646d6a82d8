// Stand-in for the maker's thunderheadeng.gui.colorscheme interface IColorManager: the color schemes an application
// offers and the current one.
package thunderheadeng.gui.colorscheme;

import java.util.List;

public interface IColorManager {
    ColorScheme getCurrentColorScheme();

    void setCurrentColorScheme(ColorScheme s);

    List<ColorScheme> getColorSchemes();
}
