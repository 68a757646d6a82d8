/*
 * A singleton unit system that maps each supported quantity code to one fixed unit: metres,
 * minutes, seconds or degrees. EnglishUS asks it for every quantity except length.
 */
package eltabex.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

// SIUS
// the SI unit system (metres, seconds, degrees)
public final class SIUS extends UnitSystem {

   private static final SIUS s_instance = new SIUS();

   private SIUS() {
   }

   public static SIUS getInstance() {
      return s_instance;
   }

   @Override
   public String getSystemName() {
      return "SI";
   }

   @Override
   public Unit getUnit (int quantity) {
      switch (quantity) {
         case LENGTH:   return SI.METER;
         case TIME_MIN: return NonSI.MINUTE;
         case TIME:     return SI.SECOND;
         case ANGLE:    return NonSI.DEGREE_ANGLE;
         // Any other code, such as 1, throws rather than returning a unit, so a quantity with no
         // unit fails at once.
         default: throw new IllegalArgumentException ("quantity " + quantity);
      }
   }
}
