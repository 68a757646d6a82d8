package eltabex.geom;

import javax.vecmath.Point3d;

import thunderheadeng.scene3d.geom.PlanarCoordMapper;

/**
 * Makes the texture coordinates of faces: planar mapping of each face about a texture origin.
 */
public final class TexCoordGenerator
{
   /** Mapping about the world origin. */
   public static final PlanarCoordMapper DEFAULT_OBJ = newGenerator(new Point3d());

   private TexCoordGenerator()
   {
   }

   public static PlanarCoordMapper newGenerator(Point3d texOrigin)
   {
      return new PlanarCoordMapper(texOrigin);
   }
}
