package eltabex.domain.appearance;

import java.awt.Color;

import eltabex.domain.APyroObject;

/**
 * An appearance (colour) a surface is drawn with.
 */
public class Material extends APyroObject {
   private static final long serialVersionUID = 1L;

   private Color d_color;

   public Material(String name, Color color) {
      super(name);
      d_color = color;
   }

   public Color getColor() { return d_color; }
}
