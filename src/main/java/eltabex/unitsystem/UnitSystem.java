package eltabex.unitsystem;

import org.jscience.physics.units.Unit;

import eltabex.EltaBex;

import thunderheadeng.gui.Application;
import thunderheadeng.units.UnitSource;

// UnitSystem
// the units values are shown in, per quantity; the current system is the application's
public abstract class UnitSystem {

   public static final int LENGTH = 0;
   public static final int TIME_MIN = 2; // longer periods (autosave), in minutes
   public static final int TIME = 3;
   public static final int ANGLE = 29;

   public abstract String getSystemName();

   // the unit this system shows the quantity in
   public abstract Unit getUnit (int quantity);

   public Unit getLengthUnit() {
      return getUnit (LENGTH);
   }

   // the unit system of the running application (SI when there is none)
   public static UnitSystem current() {
      UnitSystem us = null;
      if (Application.getApp() instanceof EltaBex app)
         us = app.getUnitSystem();
      return us != null ? us : SIUS.getInstance();
   }

   // the unit of the quantity in the current unit system, asked each time
   public static UnitSource getSource (int quantity) {
      current().getUnit (quantity); // rejects an unknown quantity now
      return () -> current().getUnit (quantity);
   }

   @Override
   public String toString() {
      return getSystemName();
   }
}
