/*
 * Wraps one JavaScript file as an action named after the file without its .js suffix, with the
 * full path as its tooltip. Each run reads the file afresh into a new Nashorn engine, so scripts
 * keep no engine state between runs.
 */
package eltabex;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;

import javax.script.ScriptEngine;
import javax.swing.Action;
import javax.swing.JOptionPane;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import thunderheadeng.gui.guiAction;

// ScriptAction
// a plug-in: runs a JavaScript file with Nashorn; the script sees the
// application as "app" (e.g. app.getMediator(), app.quitScriptSafe())
public class ScriptAction extends guiAction {
   private static final long serialVersionUID = 6147316524094826716L;

   private final File d_script;

   public ScriptAction (File script) {
      super (script.getName().replaceFirst ("\\.js$", ""));
      d_script = script;
      putValue (Action.SHORT_DESCRIPTION, d_script.getAbsolutePath());
   }

   public void actionPerformed (ActionEvent e) {
      EltaBex app = EltaBex.getApp();
      try (Reader in = new FileReader (d_script)) {
         ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
         engine.put ("app", app);
         // Passing the script's path to the engine lets script error messages name the file.
         engine.put (ScriptEngine.FILENAME, d_script.getAbsolutePath());
         engine.eval (in);
      }
      catch (Throwable t) {
         // Catching Throwable keeps any script failure, even an Error, from escaping the action;
         // it is shown to the user instead.
         t.printStackTrace();
         JOptionPane.showMessageDialog (app == null ? null : app.getMainFrame(),
            String.format (Intl.intl ("Error running plug-in %s:%n%s"), d_script.getName(), t.getMessage()),
            Intl.intl ("Plug-in Error"), JOptionPane.ERROR_MESSAGE);
      }
   }
}
