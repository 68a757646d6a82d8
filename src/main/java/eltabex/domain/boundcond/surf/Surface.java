package eltabex.domain.boundcond.surf;

import java.awt.Color;

import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.appearance.Material;

import thunderheadeng.scene3d.geom.IMaterial;

/**
 * A boundary condition (FDS SURF) by its ID; the fields EltaBex does not read
 * are kept as custom FDS props.
 */
public class Surface extends APyroObject implements IMaterial {
   private static final long serialVersionUID = 1L;

   /** IDs of the surfaces FDS predefines. */
   public static final String INERT = "INERT", OPEN = "OPEN", MIRROR = "MIRROR";

   private Color d_color;
   private Material d_appearance;

   public Surface(String id) {
      super(id);
   }

   public Color getColor() { return d_color; }

   public void setColor(Color color) {
      d_color = color;
      fire(PyroMod.EVT_APPEARANCE);
   }

   public Material getAppearance() { return d_appearance; }

   public void setAppearance(Material appearance) {
      d_appearance = appearance;
      fire(PyroMod.EVT_APPEARANCE);
   }

   @Override
   protected String getFDSType() {
      return "SURF";
   }
}
