/*
 * Keeps three fixed colour schemes and the current one, and notifies registered listeners whenever
 * the current scheme changes. load picks the scheme whose name matches the stored preference, and
 * store writes the current name back. An unknown stored name leaves the current scheme as it is.
 * Listeners are held in a copy-on-write list, so one can be added while a notification loop is
 * running.
 */
package eltabex;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import thunderheadeng.gui.colorscheme.ColorChangedListener;
import thunderheadeng.gui.colorscheme.ColorScheme;
import thunderheadeng.gui.colorscheme.IColorManager;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

// EltaBexColors
// the colour schemes of the model and record views ("background", "foreground",
// "selection", "grid"); the current one is kept in the preferences
public class EltaBexColors implements IColorManager {

   /**
    * Preference key whose fallback value, Default, is the name of the first scheme.
    */
   private static final TypedProp<String> SCHEME_PROP = new TypedProp<> ("ColorScheme", "Default");

   private final List<ColorScheme> d_schemes = Arrays.asList (
      new ColorScheme (Intl.intl ("Default"), "background", new Color (0.61f, 0.76f, 0.93f),
                       "foreground", Color.BLACK, "selection", Color.YELLOW, "grid", Color.GRAY),
      new ColorScheme (Intl.intl ("White Background"), "background", Color.WHITE,
                       "foreground", Color.BLACK, "selection", Color.RED, "grid", Color.LIGHT_GRAY),
      new ColorScheme (Intl.intl ("Black Background"), "background", Color.BLACK,
                       "foreground", Color.WHITE, "selection", Color.YELLOW, "grid", Color.DARK_GRAY));
   private final List<ColorChangedListener> d_listeners = new CopyOnWriteArrayList<>();
   private ColorScheme d_current = d_schemes.get (0);

   public ColorScheme getCurrentColorScheme() {
      return d_current;
   }

   public void setCurrentColorScheme (ColorScheme s) {
      // Null, or the scheme that is already current, is ignored, so listeners are called only on a
      // real change.
      if (s == null || s == d_current)
         return;
      d_current = s;
      for (ColorChangedListener l : d_listeners)
         l.colorsChanged (s);
   }

   public List<ColorScheme> getColorSchemes() {
      return d_schemes;
   }

   public void addColorChangedListener (ColorChangedListener l) {
      d_listeners.add (l);
   }

   public void load (TeciProps props) {
      String name = props.get (SCHEME_PROP);
      for (ColorScheme s : d_schemes)
         if (s.getName().equals (name))
            setCurrentColorScheme (s);
   }

   public void store (TeciProps props) {
      // Saves only the scheme's name, not its colours, so load can match it against the fixed
      // list.
      props.set (SCHEME_PROP, d_current.getName());
   }
}
