/*
 * Checks the main window TestApp.build lays out, namely its tab titles, menu order and untitled
 * title, then how procArgs reports a bad option and a missing file on an application that is
 * constructed but never built.
 */
package eltabex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The main window as showApp lays it out, behind the licence check. */
public class StartTest {

   @Test
   public void windowHasTabsMenusAndTitle() throws Exception {
      EltaBex app = TestApp.build();
      SwingUtilities.invokeAndWait(() -> {
         JTabbedPane tabs = TestApp.find(app.getMainFrame().getContentPane(), JTabbedPane.class, new ArrayList<>()).get(0);
         assertEquals(3, tabs.getTabCount());
         assertEquals("3D View", tabs.getTitleAt(0));
         assertEquals("2D View", tabs.getTitleAt(1));
         assertEquals("Record View", tabs.getTitleAt(2));
         String[] menus = { "File", "Edit", "Model", "Devices", "Output", "Analysis", "View", "Help" };
         assertEquals(menus.length, app.getMainFrame().getJMenuBar().getMenuCount());
         for (int i = 0; i < menus.length; ++i)
            assertEquals(menus[i], app.getMainFrame().getJMenuBar().getMenu(i).getText());
         assertEquals("EltaBex x64 Edition - Untitled", app.getMainFrame().getTitle());
         // Disposed in the same event-thread step so the window does not outlive the test.
         app.getMainFrame().dispose();
      });
   }

   @Test
   public void commandLineOptions() {
      // The plain constructor is enough for procArgs; its frame still has to be disposed at the
      // end.
      EltaBex app = new EltaBex();
      PrintStream out = System.out;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      // System.out is swapped for a buffer so the messages can be compared; finally restores it
      // even if procArgs throws.
      System.setOut(new PrintStream(buf, true));
      try {
         app.procArgs("-x");
         app.procArgs("/no/such/model.psm");
      } finally {
         System.setOut(out);
      }
      assertEquals("Unused Parameter: -x\nInvalid File Name: /no/such/model.psm\n",
                   buf.toString().replace("\r", ""));
      app.getMainFrame().dispose();
   }
}
