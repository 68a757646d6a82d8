package eltabex.domain.geom;

import eltabex.domain.IPyroGeomSrc;

/**
 * A solid of the model (FDS OBST/GEOM).
 */
public interface IObstruction extends IPyroGeomSrc {

   /** @return true if any of the option bits in mask is set. */
   boolean getOptions(int mask);
}
