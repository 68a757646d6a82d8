package eltabex;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jscience.physics.units.SI;

import eltabex.domain.Composite;
import eltabex.domain.FDSRun;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.view.View;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.TaskManager;

/**
 * The model (mediator): its managers of objects, simulation parameters,
 * additional records, selection, events and task manager; saved to and
 * loaded from a .psm stream.
 */
public class PyroMod {

   // change types reported with the model as source
   public static final Object EVT_MODEL_CHANGED = "PyroMod.EVT_MODEL_CHANGED";
   /**
    * Model-level change types such as this one are sent by changedEvt with the model as source.
    */
   public static final Object EVT_FILENAME_CHANGED = "PyroMod.EVT_FILENAME_CHANGED";
   public static final Object EVT_PREFS_CHANGED = "PyroMod.EVT_PREFS_CHANGED";
   public static final Object EVT_FDS_RUN_CHANGED = "PyroMod.EVT_FDS_RUN_CHANGED";
   public static final Object EVT_UNITSYSTEM_CHANGED = "PyroMod.EVT_UNITSYSTEM_CHANGED";
   public static final Object EVT_WRITE_PROTECTED = "PyroMod.EVT_WRITE_PROTECTED";
   public static final Object EVT_SIM_PARAMS_CHANGED = "PyroMod.EVT_SIM_PARAMS_CHANGED";
   // change types reported with a model object as source
   public static final Object EVT_SEL = "PyroMod.EVT_SEL";
   public static final Object EVT_VISIBILITY_CHANGED = "PyroMod.EVT_VISIBILITY_CHANGED";
   public static final Object EVT_PARENT_CHANGED = "PyroMod.EVT_PARENT_CHANGED";
   public static final Object EVT_APPEARANCE = "PyroMod.EVT_APPEARANCE";

   private static final String FILE_MARK = "EltaBex model";
   private static final int FILE_VERSION = 1;
   /**
    * Matches a name already ending in a copy suffix such as "Wall[2]", so autoRename replaces that
    * suffix instead of stacking a second one.
    */
   private static final Pattern s_copySuffix = Pattern.compile("(.*)\\[\\d+\\]");

   private final boolean d_defaults;
   private final Events d_events = new Events();
   private final TaskManager d_taskMgr = new TaskManager();
   private final SelectionModel d_selection = new SelectionModel();
   private final GeomLocator d_locator = new GeomLocator();
   /**
    * One entry per pauseUpdates not yet resumed, newest on top; true means that resume adds
    * EVT_MODEL_CHANGED to its batch.
    */
   private final Deque<Boolean> d_pauses = new ArrayDeque<>();

   private final GridList d_grids = new GridList(Intl.intl("Meshes"));
   private final Composite<Surface> d_surfaces = new Composite<>(Intl.intl("Surfaces"));
   private final Composite<Reaction> d_reactions = new Composite<>(Intl.intl("Reactions"));
   private final Composite<IPyroObject> d_obsts = new Composite<>(Intl.intl("Geometry"));
   private final Composite<IPyroGeomSrc> d_zones = new Composite<>(Intl.intl("Zones"));
   private final Composite<IPyroGeomSrc> d_devices = new Composite<>(Intl.intl("Devices"));
   private final Composite<IPyroGeomSrc> d_msrStats = new Composite<>(Intl.intl("Statistics"));
   private final Composite<PlanarSlice> d_slcf = new Composite<>(Intl.intl("2D Slices"));
   private final Composite<VolumeSlice> d_slcf3d = new Composite<>(Intl.intl("3D Slices"));
   private final View.Views d_views = new View.Views(Intl.intl("Views"));
   /**
    * Tree order, and also the order saveModel writes and readModel matches by index; d_views must
    * stay last because readModel takes the active view from the last saved root.
    */
   private final List<Composite<?>> d_roots = List.of(d_grids, d_surfaces, d_reactions, d_obsts, d_zones,
                                                       d_devices, d_msrStats, d_slcf, d_slcf3d, d_views);
   private SimParams d_simParams;
   private final List<String> d_records = new ArrayList<>();
   private boolean d_writeProtected;
   private FDSRun d_lastRun = new FDSRun(FDSRun.Mode.SERIAL);
   private File d_databaseDir;

   /**
    * @param defaults true for FDS's default simulation time (0 to 1 s),
    *                 false to leave it unset (a model an FDS file is read into)
    */
   public PyroMod(boolean defaults) {
      // Set before newSimParams runs, which reads it.
      d_defaults = defaults;
      d_simParams = newSimParams();
      for (Composite<?> root : d_roots)
         root.setModel(this);
      // objects leave the selection and the geometry searches when they leave the model
      d_events.addObserver(events -> {
         IEventRecord<IPyroObject> evts = events.getEvents(IPyroObject.class);
         if (evts.hasAddedObjs() || evts.hasRemovedObjs())
            d_locator.d_cache = null;
         Set<IPyroObject> removed = evts.getRemovedObjs();
         if (!removed.isEmpty() && d_selection.d_sel.removeAll(removed))
            for (IPyroObject o : removed)
               d_events.changed(o, EVT_SEL);
      });
   }

   private SimParams newSimParams() {
      SimParams sp = new SimParams();
      if (d_defaults) {
         sp.getTime().setStartTime(new UnitDouble(0, SI.SECOND));
         sp.getTime().setStopTime(new UnitDouble(1, SI.SECOND));
      }
      return sp;
   }

   public Events getEvents() { return d_events; }

   /** Reports a change of the model itself. */
   public void changedEvt(Object... evts) {
      d_events.changed(this, evts);
   }

   public TaskManager getTaskManager() { return d_taskMgr; }

   /** Keeps the folder the model's databases (textures) are read from. */
   public void initializeDatabases(File dir) {
      d_databaseDir = dir;
   }

   public File getDatabaseDir() { return d_databaseDir; }

   public void pauseUpdates() {
      pauseUpdates(false);
   }

   /**
    * Holds events back until the matching {@link #resumeUpdates()}, which
    * sends them as one batch.
    * @param modelChanged true to add EVT_MODEL_CHANGED to that batch
    */
   public void pauseUpdates(boolean modelChanged) {
      // Each push pairs with one beginBatch, so a matching resume ends exactly one batch.
      d_pauses.push(modelChanged);
      d_events.beginBatch();
   }

   public void resumeUpdates() {
      // A resume without a pending pause is ignored, so endBatch is never called more often than
      // beginBatch from here.
      if (d_pauses.isEmpty())
         return;
      // The flag belongs to the most recent pause, so nested pauses resume in reverse order.
      if (d_pauses.pop())
         d_events.changed(this, EVT_MODEL_CHANGED);
      d_events.endBatch();
   }

   ////////////////////////////// managers //////////////////////////////

   public GridList getGridManager() { return d_grids; }

   public Composite<Surface> getSurfaceMgr() { return d_surfaces; }

   public Composite<Reaction> getReactions() { return d_reactions; }

   /** @return the geometry: obstructions, holes, vents and their groups */
   public Composite<IPyroObject> getObstructions() { return d_obsts; }

   public Composite<IPyroGeomSrc> getZoneMgr() { return d_zones; }

   public Composite<IPyroGeomSrc> getDevices() { return d_devices; }

   public Composite<IPyroGeomSrc> getMsrStatMgr() { return d_msrStats; }

   public Composite<PlanarSlice> getSlcfList() { return d_slcf; }

   public Composite<VolumeSlice> getSlcf3dList() { return d_slcf3d; }

   public View.Views getViews() { return d_views; }

   /** @return the managers, in the order the tree shows them */
   public List<Composite<?>> getTreeRoots() { return d_roots; }

   /** @return the full text of each FDS record no parser reads, in file order (mutable) */
   public List<String> getAdditionalRecords() { return d_records; }

   public SimParams getSimParams() { return d_simParams; }

   public boolean isWriteProtected() { return d_writeProtected; }

   public void setWriteProtected(boolean prot) {
      // No event when the state does not change.
      if (prot == d_writeProtected)
         return;
      d_writeProtected = prot;
      changedEvt(EVT_WRITE_PROTECTED);
   }

   public FDSRun getLastFDSRun() { return d_lastRun; }

   public void setLastFDSRun(FDSRun run) {
      d_lastRun = run;
      changedEvt(EVT_FDS_RUN_CHANGED);
   }

   ////////////////////////////// objects //////////////////////////////

   /** @return the manager an object of obj's kind belongs to */
   private Composite<?> getManagerFor(IPyroObject obj) {
      IPyroObject o = obj;
      // A group is classed by its first member, following nested groups down. An empty group stays
      // as it is, so an empty GridList still maps to the meshes and any other empty group to the
      // geometry.
      while (o instanceof Composite && !((Composite<?>) o).flatten().isEmpty())
         o = ((Composite<?>) o).flatten().get(0);
      if (o instanceof Grid || o instanceof GridList) return d_grids;
      if (o instanceof Surface) return d_surfaces;
      if (o instanceof Reaction) return d_reactions;
      if (o instanceof PlanarSlice) return d_slcf;
      if (o instanceof VolumeSlice) return d_slcf3d;
      if (o instanceof View) return d_views;
      // Everything not listed above, zones, devices and statistics included, goes to the geometry
      // manager.
      return d_obsts;
   }

   /** Adds obj (or a group) at the end of its manager. */
   public void addObject(IPyroObject obj) {
      Composite<?> mgr = getManagerFor(obj);
      mgr.addChild(mgr.getChildren().size(), obj);
   }

   /**
    * Adds the objects to their manager, in a new group named groupName when
    * there is a name and more than one object.
    */
   public void addObjects(String groupName, Collection<? extends IPyroObject> objs) {
      if (objs.isEmpty())
         return;
      if (groupName == null || objs.size() == 1) {
         objs.forEach(this::addObject);
         return;
      }
      IPyroObject first = objs.iterator().next();
      // A group of grids is built as a GridList so that getManagerFor places it under the meshes.
      // The group's kind is taken from the first object only.
      Composite<IPyroObject> group = first instanceof Grid ? (Composite) new GridList(groupName)
                                                           : new Composite<>(groupName);
      // The group is filled before it joins the model, so the model reports the whole group as one
      // added object.
      objs.forEach(o -> group.addChild(group.getChildren().size(), o));
      addObject(group);
   }

   public void removeObject(IPyroObject obj) {
      // An object with no parent is not in the model; it is left alone.
      if (obj.getParent() != null)
         obj.getParent().remove(obj);
   }

   /** @return true if an object of obj's manager other than obj has the name */
   private boolean isNameTaken(IPyroObject obj, String name) {
      // Checks every object of the manager, nested groups included. Objects with a null name never
      // match.
      for (Object o : getManagerFor(obj).flatten())
         if (o != obj && name.equals(((IPyroObject) o).getName()))
            return true;
      return false;
   }

   /** Renames obj to "name[n]" (smallest free n) if its manager holds another object of its name. */
   public void autoRename(IPyroObject obj) {
      String name = obj.getName();
      if (name == null || !isNameTaken(obj, name))
         return;
      Matcher m = s_copySuffix.matcher(name);
      // With "Wall" and "Wall[1]" already taken, a copy named "Wall[1]" has base "Wall" and
      // becomes "Wall[2]"; obj itself never counts as taken.
      String base = m.matches() ? m.group(1) : name;
      int n = 1;
      while (isNameTaken(obj, base + "[" + n + "]"))
         n++;
      obj.setName(base + "[" + n + "]");
   }

   ////////////////////////////// file //////////////////////////////

   /** Writes the whole model (the first part of a .psm file). */
   public void saveModel(ObjectOutputStream oos) throws IOException {
      // The mark and version come before the object, so readModel can refuse a foreign or newer
      // file before deserializing anything.
      oos.writeUTF(FILE_MARK);
      oos.writeInt(FILE_VERSION);
      // The array layout is what readModel indexes: 0 roots, 1 sim params, 2 records, 3 write
      // protection, 4 last run. Changing it needs a new FILE_VERSION.
      oos.writeObject(new Object[]{ new ArrayList<>(d_roots), d_simParams, new ArrayList<>(d_records),
                                    d_writeProtected, d_lastRun });
   }

   /**
    * Reads what {@link #saveModel} wrote; the model stays as it was until the
    * step returned is run, which replaces the model's contents with it.
    */
   public Runnable readModel(ObjectInputStream ois) throws IOException, ClassNotFoundException {
      List<?> roots;
      Object[] data;
      try {
         // Checked first: a stream without the mark is refused before any object is read.
         if (!FILE_MARK.equals(ois.readUTF()))
            throw new IOException(Intl.intl("Not an EltaBex model file."));
         int version = ois.readInt();
         // Older versions are accepted; only a newer version is refused.
         if (version > FILE_VERSION)
            throw new IOException(Intl.intl("The model file was written by a newer EltaBex."));
         // only the classes a model is made of are read (and those of the view settings after it)
         ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
            "eltabex.**;thunderheadeng.**;javax.vecmath.*;java.lang.*;java.util.*;java.awt.Color;!*"));
         // The filter must already be set here; ObjectInputStream refuses a new filter once an
         // object has been read.
         data = (Object[]) ois.readObject();
         roots = (List<?>) data[0];
         // The number of roots must equal this model's manager count, because the step below
         // copies root i into manager i.
         if (roots.size() != d_roots.size() || !(data[1] instanceof SimParams) || !(data[4] instanceof FDSRun))
            throw new IOException(Intl.intl("The model file is damaged."));
      }
      catch (ClassCastException | ArrayIndexOutOfBoundsException e) {
         // A top-level object that is not an array, or an array too short for the indexes above,
         // is reported as a damaged file.
         throw new IOException(Intl.intl("The model file is damaged."), e);
      }
      // Nothing in the model changes until the caller runs this step, so a failure while reading
      // the rest of the stream leaves the model untouched.
      return () -> {
         // One batch carrying EVT_MODEL_CHANGED; the finally block ends the batch even if
         // replacing fails halfway.
         pauseUpdates(true);
         try {
            d_selection.setSelected(List.of());
            for (int i = 0; i < d_roots.size(); i++)
               replaceContents(d_roots.get(i), (Composite<?>) roots.get(i));
            // Relies on the views root being saved last.
            d_views.setActiveView(((View.Views) roots.get(roots.size() - 1)).getActiveView());
            d_simParams = (SimParams) data[1];
            d_records.clear();
            for (Object r : (List<?>) data[2])
               d_records.add((String) r);
            d_writeProtected = (Boolean) data[3];
            d_lastRun = (FDSRun) data[4];
         }
         finally {
            resumeUpdates();
         }
      };
   }

   /** Empties the model (File > New). */
   public void resetModel() {
      pauseUpdates(true);
      try {
         d_selection.setSelected(List.of());
         for (Composite<?> root : d_roots) {
            // The views root gets a fresh View.Views; the get(0) below relies on a new View.Views
            // holding at least one view.
            Composite<?> empty = root == d_views ? new View.Views("") : new Composite<>("");
            replaceContents(root, empty);
         }
         d_views.setActiveView(d_views.flatten().get(0));
         d_simParams = newSimParams();
         d_records.clear();
         d_writeProtected = false;
         d_lastRun = new FDSRun(FDSRun.Mode.SERIAL);
      }
      finally {
         resumeUpdates();
      }
   }

   private static void replaceContents(Composite<?> target, Composite<?> src) {
      // Iterates over snapshots because remove and addChild change the child lists.
      for (IPyroObject c : new ArrayList<>(target.getChildren()))
         target.remove(c);
      for (IPyroObject c : new ArrayList<>(src.getChildren()))
         target.addChild(target.getChildren().size(), c);
   }

   ////////////////////////////// selection, searches //////////////////////////////

   public SelectionModel getSelectionModel() { return d_selection; }

   /** The selected objects; each object whose state changes is reported with EVT_SEL. */
   public class SelectionModel {
      /**
       * Insertion order gives the order of selection; an object appears at most once.
       */
      private Set<IPyroObject> d_sel = new LinkedHashSet<>();

      public boolean isSelected(Object obj) {
         return d_sel.contains(obj);
      }

      /** @return the selected objects in the order they were selected */
      public List<IPyroObject> getSelected() {
         return new ArrayList<>(d_sel);
      }

      /** Replaces the selection by the model objects among objs (empty clears it). */
      public void setSelected(Collection<?> objs) {
         // Entries that are not model objects are dropped; duplicates collapse.
         Set<IPyroObject> sel = new LinkedHashSet<>();
         for (Object o : objs)
            if (o instanceof IPyroObject)
               sel.add((IPyroObject) o);
         // The changed set is the objects entering or leaving the selection. From {A, B} to {B, C}
         // it is {A, C}; B sends no event.
         Set<IPyroObject> changed = new LinkedHashSet<>(d_sel);
         changed.addAll(sel);
         for (IPyroObject o : sel)
            if (d_sel.contains(o))
               changed.remove(o);
         // Assigned before the events, so observers see the new selection.
         d_sel = sel;
         if (changed.isEmpty())
            return;
         d_events.beginBatch();
         for (IPyroObject o : changed)
            d_events.changed(o, EVT_SEL);
         d_events.endBatch();
      }
   }

   public GeomLocator getGeomLocator() { return d_locator; }

   /** Enables the cached list of the model's geometry used by the searches (set with hole cutting). */
   public void updateGeomSearchesEnabled(boolean enabled) {
      // Dropping the cache makes the next search rebuild the list, and keep it only when enabled.
      d_locator.d_enabled = enabled;
      d_locator.d_cache = null;
   }

   /** Finds the model's geometry whose bounds a test accepts. */
   public class GeomLocator {
      private boolean d_enabled;
      /**
       * Null means rebuild on the next search; the model's observer clears it whenever objects are
       * added or removed.
       */
      private List<IPyroGeomSrc> d_cache;

      /**
       * Marks each geometry object whose bounds the test does not reject.
       * @param includeGrids false to leave the meshes out
       */
      public void find(ITest<AABox> test, IResult<? super IDisplayableGeomSrc> result, boolean includeGrids) {
         for (IPyroGeomSrc src : sources()) {
            if (!includeGrids && src instanceof Grid)
               continue;
            Containment c = test.test(src.getBounds());
            // Objects partly inside are marked as well as those fully inside.
            if (c != Containment.OUTSIDE)
               result.mark(src, c);
         }
      }

      private List<IPyroGeomSrc> sources() {
         if (d_cache != null)
            return d_cache;
         List<IPyroGeomSrc> all = new ArrayList<>();
         for (Composite<?> root : d_roots)
            all.addAll(root.flatten(IPyroGeomSrc.class));
         // While disabled, the list is rebuilt on every search and never kept.
         if (d_enabled)
            d_cache = all;
         return all;
      }
   }
}
