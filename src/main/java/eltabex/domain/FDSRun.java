package eltabex.domain;

import java.io.Serializable;

/**
 * The kind of the model's last FDS run (the run drop-down offers it first).
 */
public class FDSRun implements Serializable {
   private static final long serialVersionUID = 1L;

   public enum Mode { SERIAL, PARALLEL, CLUSTER }

   public final Mode mode;

   public FDSRun(Mode mode) {
      this.mode = mode;
   }
}
