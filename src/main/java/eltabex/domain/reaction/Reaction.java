package eltabex.domain.reaction;

import eltabex.domain.APyroObject;

/**
 * A combustion reaction (FDS REAC) by its ID (FUEL); its fields are kept as
 * custom FDS props.
 */
public class Reaction extends APyroObject {
   private static final long serialVersionUID = 1L;

   public Reaction(String id) {
      super(id);
   }

   @Override
   protected String getFDSType() {
      return "REAC";
   }
}
