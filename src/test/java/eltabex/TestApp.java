package eltabex;

import java.lang.reflect.Method;

import javax.swing.SwingUtilities;

/** Builds the main window behind the licence check as showApp does (its private createToolbar by reflection). */
public final class TestApp {

   public static EltaBex build() throws Exception {
      EltaBex[] app = new EltaBex[1];
      Method tb = EltaBex.class.getDeclaredMethod ("createToolbar");
      tb.setAccessible (true);
      SwingUtilities.invokeAndWait (() -> {
         app[0] = new EltaBex();
         app[0].createTreeView();
         app[0].createViewModes();
         app[0].nowCreateMenuBar();
         try {
            tb.invoke (app[0]); // without the toolbar the run drop-down fails on model events
         }
         catch (ReflectiveOperationException e) {
            throw new IllegalStateException (e);
         }
      });
      return app[0];
   }
}
