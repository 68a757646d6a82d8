/*
 * Helpers for tests of the main window. build repeats showApp's steps on the event thread in
 * showApp's order: domain listener, split pane of tree and views, menu bar, toolbar, showing the
 * frame, then the active view, the two private steps being called by reflection. find, menu and
 * answering then let tests locate components by type, reach menu items by their texts and handle
 * each dialog as it opens.
 */
package eltabex;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/** Builds and shows the main window behind the licence check as showApp does (its private steps by reflection). */
public final class TestApp {

   public static EltaBex build() throws Exception {
      return build (false);
   }

   public static EltaBex build (boolean autosave) throws Exception {
      // The application is made inside invokeAndWait so all Swing work stays on the event thread;
      // the one-element array carries it out.
      EltaBex[] app = new EltaBex[1];
      SwingUtilities.invokeAndWait (() -> {
         EltaBex a = app[0] = new EltaBex (autosave);
         JFrame frame = a.getMainFrame();
         // a.new makes the inner listener bound to this application.
         a.getMediator().getEvents().addObserver (a.new FrameDomainListener (frame));
         frame.getContentPane().add (new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, a.createTreeView(),
                                                     a.createViewModes()), BorderLayout.CENTER);
         a.nowCreateMenuBar();
         try {
            // The toolbar goes in once the menu bar exists and before the frame shows;
            // initActiveView runs only after the frame is visible.
            frame.getContentPane().add ((Component)showAppStep (a, "createToolbar"), BorderLayout.NORTH);
            frame.setVisible (true);
            showAppStep (a, "initActiveView");
         }
         catch (ReflectiveOperationException e) {
            // Reflection failures become unchecked so they can leave the Runnable, and
            // invokeAndWait reports them wrapped.
            throw new IllegalStateException (e);
         }
      });
      return app[0];
   }

   /** Runs a private step of showApp. */
   private static Object showAppStep (EltaBex app, String name) throws ReflectiveOperationException {
      // getDeclaredMethod finds only a no-argument method declared in EltaBex itself, not an
      // inherited one.
      Method m = EltaBex.class.getDeclaredMethod (name);
      m.setAccessible (true);
      return m.invoke (app);
   }

   public static <T extends Component> List<T> find (Container c, Class<T> type, List<T> into) {
      // Depth-first in component order; a match that is itself a container is searched too, so
      // nested matches follow their parent.
      for (Component k : c.getComponents()) {
         if (type.isInstance (k)) into.add (type.cast (k));
         if (k instanceof Container) find ((Container)k, type, into);
      }
      return into;
   }

   /** @return the item of the main menu bar reached through the texts, e.g. "View", "Units", "English" */
   public static JMenuItem menu (EltaBex app, String... path) {
      MenuElement m = app.getMainFrame().getJMenuBar();
      // At each level the children are checked, and for a child that is not a menu item, such as a
      // JMenu's popup, its own children; the last item whose text matches wins, and an unknown
      // text throws with that text.
      for (String text : path) {
         MenuElement next = null;
         for (MenuElement k : m.getSubElements())
            for (MenuElement e : k instanceof JMenuItem ? new MenuElement[] { k } : k.getSubElements())
               if (e instanceof JMenuItem && text.equals (((JMenuItem)e).getText()))
                  next = e;
         if (next == null)
            throw new IllegalArgumentException (text);
         m = next;
      }
      return (JMenuItem)m;
   }

   /** Runs action on the event thread; each dialog it opens is handed to answer as it opens, which closes it. */
   public static void answering (Consumer<JDialog> answer, Runnable action) throws Exception {
      // Only dialog openings reach answer, which has to close the dialog, or a modal one would
      // keep invokeAndWait from returning.
      AWTEventListener l = e -> {
         if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog d)
            answer.accept (d);
      };
      Toolkit.getDefaultToolkit().addAWTEventListener (l, AWTEvent.WINDOW_EVENT_MASK);
      try {
         SwingUtilities.invokeAndWait (action);
      }
      finally {
         // Removed in finally so the listener never outlives this call.
         Toolkit.getDefaultToolkit().removeAWTEventListener (l);
      }
   }
}
