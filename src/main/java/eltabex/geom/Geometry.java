package eltabex.geom;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/**
 * The units model geometry is held in.
 */
public final class Geometry
{
   /** Length unit of all coordinates. */
   public static final Unit LU = SI.METER;
   /** Angle unit of all angles. */
   public static final Unit AU = SI.RADIAN;

   private Geometry()
   {
   }
}
