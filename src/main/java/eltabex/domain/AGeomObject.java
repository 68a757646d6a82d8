/*
 * Base for model objects whose shape is a geometry node, adding a colour and a set of option bits
 * to the common object state. Bounds, degrees of freedom and display geometry all come from the
 * node, and the option bits are passed into the display geometry. Each setter fires a change
 * event; a colour change fires an appearance event.
 */
package eltabex.domain;

import java.awt.Color;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;

/**
 * A model object placed by a geometry node, with a colour and option bits.
 */
public abstract class AGeomObject extends APyroObject implements IPyroGeomSrc {
   private static final long serialVersionUID = 1L;

   private IGeomNode d_node;
   private Color d_color;
   private int d_options;

   protected AGeomObject(String name, IGeomNode node) {
      super(name);
      d_node = node;
   }

   public IGeomNode getGeomNode() { return d_node; }

   private void setGeomNode(IGeomNode node) {
      d_node = node;
      fire();
   }

   public Color getColor() { return d_color; }

   public void setColors(Color color) {
      d_color = color;
      fire(eltabex.PyroMod.EVT_APPEARANCE);
   }

   public boolean getOptions(int mask) {
      return (d_options & mask) != 0;
   }

   public void setOptions(int mask, boolean on) {
      // For example, with options 0b0101, setOptions(0b0100, false) gives 0b0001, and
      // setOptions(0b0010, true) gives 0b0111.
      d_options = on ? d_options | mask : d_options & ~mask;
      fire();
   }

   public AABox getBounds() {
      return d_node.getBounds();
   }

   public DisplayGeom getDisplayGeom(IDisplayProps props) {
      return new PyroDisplayGeom(d_node, d_options);
   }

   public IDOF getDOF() {
      return d_node.getDOF();
   }

   /** Moves the geometry; an axis-aligned box stays a box (its bounds after xform). */
   public void transform(ITransform xform) {
      // A lone box is rebuilt from its transformed bounds so that it stays a box. Any other node,
      // or a box with children, is transformed as a whole.
      if (d_node.getGeom() instanceof AABoxGeom && d_node.getChildren().isEmpty())
         setGeomNode(GeomNodeUtil.newNode(new AABoxGeom(getBounds().transform(xform))));
      else
         setGeomNode(d_node.transform(xform));
   }
}
