/*
 * Runs the mediator's reset as a task and reports success in every case, since resetModel returns
 * nothing.
 */
package eltabex;

import thunderheadeng.util.Task;

// ResetModelTask
// empties the model (File > New)
public class ResetModelTask extends Task {

   private final PyroMod d_mediator;

   public ResetModelTask (PyroMod mod) {
      d_mediator = mod;
   }

   protected boolean execute() {
      d_mediator.resetModel();
      return true;
   }
}
