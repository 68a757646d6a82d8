package eltabex.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import eltabex.PyroMod;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IDOF;

/**
 * A named group of model objects of type T; may hold sub-groups. The top-level
 * composites (managers) of a model know their {@link PyroMod}.
 */
public class Composite<T extends IPyroObject> extends APyroObject {
   private static final long serialVersionUID = 1L;

   private ArrayList<IPyroObject> d_children = new ArrayList<>();
   private transient PyroMod d_model;

   public Composite(String name) {
      super(name);
   }

   /** Makes this composite a manager of mod (the root of its objects' events). */
   public void setModel(PyroMod mod) {
      d_model = mod;
   }

   @Override
   public PyroMod getModel() {
      return d_model != null ? d_model : super.getModel();
   }

   public void add(T obj) {
      addChild(d_children.size(), obj);
   }

   public void add(Composite<? extends T> group) {
      addChild(d_children.size(), group);
   }

   public void addAll(Collection<? extends T> objs) {
      for (T obj : objs)
         add(obj);
   }

   /** Inserts obj (of this composite's type, or a group of it) at index. */
   public void addChild(int index, IPyroObject obj) {
      APyroObject o = (APyroObject) obj;
      if (o.d_parent != null)
         o.d_parent.remove(o);
      o.d_parent = this;
      d_children.add(Math.min(index, d_children.size()), o);
      PyroMod mod = getModel();
      if (mod != null)
         mod.getEvents().added(withContents(o).toArray());
   }

   /** @return true if obj was a child and is removed. */
   public boolean remove(IPyroObject obj) {
      if (!d_children.remove(obj))
         return false;
      PyroMod mod = getModel();
      ((APyroObject) obj).d_parent = null;
      if (mod != null)
         mod.getEvents().removed(withContents(obj).toArray());
      return true;
   }

   private static List<IPyroObject> withContents(IPyroObject obj) {
      List<IPyroObject> all = new ArrayList<>();
      all.add(obj);
      if (obj instanceof Composite)
         for (IPyroObject c : ((Composite<?>) obj).d_children)
            all.addAll(withContents(c));
      return all;
   }

   public List<IPyroObject> getChildren() {
      return Collections.unmodifiableList(d_children);
   }

   /** @return the objects of this composite and of its sub-groups, in tree order. */
   public List<T> flatten() {
      return flatten(o -> true);
   }

   @SuppressWarnings("unchecked")
   public List<T> flatten(Predicate<? super T> filter) {
      List<T> res = new ArrayList<>();
      for (IPyroObject c : d_children) {
         if (c instanceof Composite)
            res.addAll(((Composite<T>) c).flatten(filter));
         else if (filter.test((T) c))
            res.add((T) c);
      }
      return res;
   }

   public <S> List<S> flatten(Class<S> type) {
      return flatten(type, o -> true);
   }

   public <S> List<S> flatten(Class<S> type, Predicate<? super S> filter) {
      List<S> res = new ArrayList<>();
      for (T obj : flatten())
         if (type.isInstance(obj) && filter.test(type.cast(obj)))
            res.add(type.cast(obj));
      return res;
   }

   /** @return the union of the children's bounds, null if none has bounds */
   @Override
   public AABox getBounds() {
      AABox box = null;
      for (IPyroObject c : d_children)
         if (c.getBounds() != null)
            box = c.getBounds().union(box);
      return box;
   }

   /** @return the freedom all children allow */
   @Override
   public IDOF getDOF() {
      IDOF dof = IDOF.FREE;
      for (IPyroObject c : d_children)
         dof = dof.and(c.getDOF());
      return dof;
   }

   @Override
   public Composite<T> copy() {
      @SuppressWarnings("unchecked")
      Composite<T> c = (Composite<T>) super.copy();
      c.d_model = null;
      c.d_children = new ArrayList<>();
      for (IPyroObject child : d_children)
         c.addChild(c.d_children.size(), child.copy());
      return c;
   }
}
