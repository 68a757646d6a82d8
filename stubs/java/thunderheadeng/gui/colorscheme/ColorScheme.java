// Stand-in for the maker's thunderheadeng.gui.colorscheme class ColorScheme: a named set of colors by key.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class ColorScheme {
    private final String d_name;
    private final Map<String, Color> d_colors = new HashMap<>();

    /** @param keyColorPairs key, Color, key, Color... */
    public ColorScheme(String name, Object... keyColorPairs) {
        d_name = name;
        for (int i = 0; i + 1 < keyColorPairs.length; i += 2)
            d_colors.put((String) keyColorPairs[i], (Color) keyColorPairs[i + 1]);
    }

    public String getName() { return d_name; }

    public Color getColor(String key, Color def) { return d_colors.getOrDefault(key, def); }

    @Override
    public String toString() { return d_name; }
}
