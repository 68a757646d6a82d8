/*
 * Holds the application's key strokes as constants, all built on the platform's menu shortcut
 * modifier so that the bindings follow the host's convention.
 */
package eltabex;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

// Accelerators
// the key strokes of the application's actions
public final class Accelerators {

   private static final int MENU = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

   public static final KeyStroke NEW  = KeyStroke.getKeyStroke (KeyEvent.VK_N, MENU);
   public static final KeyStroke OPEN = KeyStroke.getKeyStroke (KeyEvent.VK_O, MENU);
   public static final KeyStroke SAVE = KeyStroke.getKeyStroke (KeyEvent.VK_S, MENU);
   /**
    * Adds Shift and Alt to the menu modifier, a three-modifier chord that none of the plain
    * shortcuts here overlaps.
    */
   public static final KeyStroke CRASH = KeyStroke.getKeyStroke (KeyEvent.VK_F12,
         MENU | InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
   public static final KeyStroke GARBAGE_COLLECTOR = KeyStroke.getKeyStroke (KeyEvent.VK_G,
         MENU | InputEvent.SHIFT_DOWN_MASK);

   private Accelerators() {
   }
}
