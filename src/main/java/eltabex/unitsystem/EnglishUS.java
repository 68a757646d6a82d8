/*
 * A singleton unit system that shows lengths in feet and takes every other unit from the SI
 * singleton.
 */
package eltabex.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

// EnglishUS
// the English unit system: as SI but lengths in feet
public final class EnglishUS extends UnitSystem {

   private static final EnglishUS s_instance = new EnglishUS();

   private EnglishUS() {
   }

   public static EnglishUS getInstance() {
      return s_instance;
   }

   @Override
   public String getSystemName() {
      return "English";
   }

   @Override
   public Unit getUnit (int quantity) {
      // Any quantity other than length goes to SIUS, so a code SIUS does not know throws there as
      // well.
      return quantity == LENGTH ? NonSI.FOOT : SIUS.getInstance().getUnit (quantity);
   }
}
