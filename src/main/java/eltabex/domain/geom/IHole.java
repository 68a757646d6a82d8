package eltabex.domain.geom;

import eltabex.domain.IPyroGeomSrc;

/**
 * A region cut out of obstructions (FDS HOLE).
 */
public interface IHole extends IPyroGeomSrc {
}
