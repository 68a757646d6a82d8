package eltabex.domain;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import eltabex.PyroMod;

/**
 * Common state of the model's objects: name, flags, parent, kept FDS fields.
 * Changes are reported to the events of the model the object belongs to.
 */
public abstract class APyroObject implements IPyroObject, ICustomFDSPropsContainer, Cloneable {
   private static final long serialVersionUID = 1L;

   private String d_name;
   private boolean d_enabled = true;
   private boolean d_visible = true;
   Composite<?> d_parent;
   private Map<String,CustomFDSProps> d_custom = new LinkedHashMap<>();

   protected APyroObject(String name) {
      d_name = name;
   }

   public String getName() { return d_name; }

   public void setName(String name) {
      d_name = name;
      fire();
   }

   public boolean isEnabled() { return d_enabled; }

   public void setEnabled(boolean enabled) {
      d_enabled = enabled;
      fire();
   }

   public boolean isVisible() { return d_visible; }

   public void setVisible(boolean visible) {
      if (d_visible == visible)
         return;
      d_visible = visible;
      fire(PyroMod.EVT_VISIBILITY_CHANGED);
   }

   public Composite<?> getParent() { return d_parent; }

   /** @return the model this object is in, or null. */
   public PyroMod getModel() {
      return d_parent == null ? null : d_parent.getModel();
   }

   /** Reports a change of this object (general change when no type is given) to its model. */
   public void fire(Object... evts) {
      PyroMod mod = getModel();
      if (mod != null)
         mod.getEvents().changed(this, evts);
   }

   /** @return the FDS record type whose unread fields this object keeps, or null. */
   protected String getFDSType() { return null; }

   public void getCustomFDSTypes(Collection<String> recTypes) {
      if (getFDSType() != null)
         recTypes.add(getFDSType());
   }

   public void setCustomFDSProps(String recType, CustomFDSProps props) {
      d_custom.put(recType, props);
   }

   public CustomFDSProps getCustomFDSProps(String recType) {
      return d_custom.getOrDefault(recType, CustomFDSProps.EMPTY);
   }

   public APyroObject copy() {
      try {
         APyroObject c = (APyroObject) super.clone();
         c.d_parent = null;
         c.d_custom = new LinkedHashMap<>(d_custom);
         return c;
      }
      catch (CloneNotSupportedException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public String toString() {
      return d_name;
   }
}
