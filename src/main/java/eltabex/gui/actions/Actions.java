/*
 * Holds every menu and toolbar action as a static field, created when the class loads, and ties
 * them to the one model that init sets. Each action has an enabled supplier, and updateAll asks
 * all of them again whenever the model fires events or the undo history changes. The edit actions
 * read the selection model, and those that change the model go through exec so the task manager
 * can undo them. The run actions write the FDS file next to the saved model and hand it to an
 * FDSRunMonitor on its own thread. The named-only actions never become enabled.
 */
package eltabex.gui.actions;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.Composite;
import eltabex.domain.FDSRun;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.gui.FDSRunMonitor;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.geom.RotateDialog;
import eltabex.gui.geom.ScaleDialog;
import eltabex.io.ImportFDSFile;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Task;
import thunderheadeng.util.TaskManager;

/**
 * The actions of the EltaBex menus and toolbar. Actions whose feature lies outside this program are created with
 * their menu text and stay disabled.
 */
public class Actions {

    /**
     * The model all actions work on. It is null until init runs; until then selection() is empty
     * and the act-based actions stay disabled.
     */
    private static PyroMod s_mod;
    /**
     * Each Act constructor adds itself here. This field must stay declared before the action
     * fields: static fields initialize in order, and the first Act would otherwise add itself to a
     * null list.
     */
    private static final List<guiAction> s_actions = new ArrayList<>();
    /** Copies of the copied objects and the composites they were copied from. */
    private static final List<IPyroObject> s_clipboard = new ArrayList<>();
    /**
     * Has the same length and order as s_clipboard: entry i is the composite that copy i is pasted
     * back into.
     */
    private static final List<Composite<?>> s_clipParents = new ArrayList<>();

    /** An action running the given code, enabled while the supplier says so. */
    private static class Act extends guiAction {
        private static final long serialVersionUID = 1L;
        private final Runnable d_run;

        /**
         * A key of 0 means no shortcut. Any other key is combined with the platform's menu
         * shortcut modifier, which is Ctrl on most systems and Command on macOS.
         */
        Act(String name, Icon icon, int key, Runnable run, Supplier<Boolean> enabled) {
            super(name, icon);
            d_run = run;
            if (key != 0)
                putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(key, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
            // The tooltip is the menu text without mnemonic marks or ellipsis, so "&Rotate..."
            // becomes "Rotate".
            putValue(Action.SHORT_DESCRIPTION, name.replace("&", "").replace("...", ""));
            s_actions.add(this);
            setEnabledUpdator(enabled);
        }

        public void actionPerformed(ActionEvent e) {
            d_run.run();
        }
    }

    /**
     * The icon name is looked up among EltaBex's own icons, and a null name gives an action
     * without an icon. The action is enabled as soon as a model is set.
     */
    private static guiAction act(String name, String icon, Runnable run) {
        return new Act(name, icon == null ? null : PyroGuiUtil.loadEltaBexIcon(icon), 0, run, () -> s_mod != null);
    }

    private static guiAction selAct(String name, String icon, int key, Runnable run) {
        return new Act(name, icon == null ? null : PyroGuiUtil.loadEltaBexIcon(icon), key, run, () -> !selection().isEmpty());
    }

    /** A named-only action: its menu text, disabled. */
    private static guiAction named(String name) {
        // This action is not built through Act, so it is never added to s_actions and updateAll
        // can never enable it.
        guiAction a = new guiAction(name + "...") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
            }
        };
        a.setEnabled(false);
        return a;
    }

    /** A named-only toolbar action: disabled, with the blank placeholder icon (missing art). */
    private static guiAction namedTool(String name) {
        guiAction a = named(name);
        a.putValue(Action.SMALL_ICON, PyroGuiUtil.loadEltaBexIcon("blank16.gif"));
        return a;
    }

    // ---- the actions

    public static final guiAction IMPORT_ACTION = act(Intl.intl("&Import FDS File") + "...", "import16.png", Actions::importFDS);
    /**
     * Undo and Redo are enabled only when a model is set and its history has a step in that
     * direction.
     */
    private static final guiAction UNDO = new Act(Intl.intl("&Undo"), PyroGuiUtil.loadTeciIcon("Undo16.gif"), KeyEvent.VK_Z,
            () -> s_mod.getTaskManager().undo(), () -> s_mod != null && s_mod.getTaskManager().canUndo());
    private static final guiAction REDO = new Act(Intl.intl("&Redo"), PyroGuiUtil.loadTeciIcon("Redo16.gif"), KeyEvent.VK_Y,
            () -> s_mod.getTaskManager().redo(), () -> s_mod != null && s_mod.getTaskManager().canRedo());
    /**
     * Cut copies first, so the clipboard already holds the objects when delete removes them.
     * Undoing a cut restores the objects as Delete does and leaves the clipboard filled.
     */
    private static final guiAction CUT = new Act(Intl.intl("Cu&t"), PyroGuiUtil.loadTeciIcon("Cut16.gif"), KeyEvent.VK_X,
            () -> { copy(); delete(Intl.intl("Cut")); }, () -> !selection().isEmpty());
    private static final guiAction COPY = new Act(Intl.intl("&Copy"), PyroGuiUtil.loadTeciIcon("Copy16.gif"), KeyEvent.VK_C,
            Actions::copy, () -> !selection().isEmpty());
    private static final guiAction COPY_FDS = selAct(Intl.intl("Copy &FDS"), null, 0, Actions::copyFDS);
    /**
     * Paste needs both a model and a non-empty clipboard. copy calls updateAll, so Paste turns on
     * right after copying.
     */
    private static final guiAction PASTE = new Act(Intl.intl("&Paste"), PyroGuiUtil.loadTeciIcon("Paste16.gif"), KeyEvent.VK_V,
            Actions::paste, () -> s_mod != null && !s_clipboard.isEmpty());
    private static final guiAction DELETE = new Act(Intl.intl("&Delete"), PyroGuiUtil.loadTeciIcon("Delete16.gif"), 0,
            () -> delete(Intl.intl("Delete")), () -> !selection().isEmpty());
    /**
     * Find has a shortcut but needs no selection, only a model.
     */
    private static final guiAction FIND = new Act(Intl.intl("&Find") + "...", null, KeyEvent.VK_F, Actions::find, () -> s_mod != null);
    private static final guiAction PROTECT = act(Intl.intl("Protect"), null, Actions::protect);
    private static final guiAction HIDE = selAct(Intl.intl("&Hide Objects"), null, 0, () -> setVisible(selection(), false, Intl.intl("Hide Objects")));
    private static final guiAction SHOW = selAct(Intl.intl("&Show Objects"), null, 0, () -> setVisible(selection(), true, Intl.intl("Show Objects")));
    /**
     * Members of selected groups are removed from the list as well, so selecting a group keeps
     * everything inside it visible.
     */
    private static final guiAction HIDE_UNSELECTED = act(Intl.intl("Hide &Unselected Objects"), null, () -> {
        List<IPyroObject> objs = allObjects();
        objs.removeAll(members(selection()));
        setVisible(objs, false, Intl.intl("Hide Unselected Objects"));
    });
    private static final guiAction SHOW_ALL = act(Intl.intl("Show &All Objects"), null,
            () -> setVisible(allObjects(), true, Intl.intl("Show All Objects")));
    /**
     * Rotate and Scale hand the model and the current selection to their dialogs, which are shown
     * modally.
     */
    private static final guiAction ROTATE = selAct(Intl.intl("&Rotate") + "...", "rotate16.png", 0,
            () -> new RotateDialog(s_mod, selection()).doModal());
    private static final guiAction SCALE = selAct(Intl.intl("&Scale") + "...", "scale16.png", 0,
            () -> new ScaleDialog(s_mod, selection()).doModal());
    private static final guiAction SIM_PARAMS = act(Intl.intl("&Simulation Parameters") + "...", null, Actions::editSimParams);
    private static final guiAction OPENMP = act(Intl.intl("&OpenMP Settings") + "...", null, Actions::editOpenMp);
    /**
     * The six run and resume actions differ only in their mode and in whether FDS resumes from its
     * restart point.
     */
    private static final guiAction RUN_FDS = act(Intl.intl("&Run FDS") + "...", "run16.png", () -> runFDS(FDSRun.Mode.SERIAL, false));
    private static final guiAction RESUME_FDS = act(Intl.intl("Resume FDS") + "...", null, () -> runFDS(FDSRun.Mode.SERIAL, true));
    private static final guiAction RUN_FDS_MPI = act(Intl.intl("Run FDS &Parallel") + "...", "runparallel16.png", () -> runFDS(FDSRun.Mode.PARALLEL, false));
    private static final guiAction RESUME_FDS_MPI = act(Intl.intl("Resume FDS Parallel") + "...", null, () -> runFDS(FDSRun.Mode.PARALLEL, true));
    private static final guiAction RUN_FDS_CLUSTER = act(Intl.intl("Run FDS on &Cluster") + "...", "runcluster.png", () -> runFDS(FDSRun.Mode.CLUSTER, false));
    private static final guiAction RESUME_FDS_CLUSTER = act(Intl.intl("Resume FDS on Cluster") + "...", null, () -> runFDS(FDSRun.Mode.CLUSTER, true));
    /**
     * A null mode makes runFDS write a preview file and start a results preview instead of a run.
     */
    private static final guiAction RESULTS_PREVIEW = act(Intl.intl("Preview Results") + "...", null, () -> runFDS(null, false));
    public static final guiAction RUN_RESULTS_ACTION = act(Intl.intl("&Results") + "...", "results16.png",
            () -> showResults(FDSRunMonitor.ResultsApp.RESULTS));
    /**
     * This is the same object as RUN_RESULTS_ACTION, so enabling or relabelling one changes the
     * other.
     */
    public static final guiAction VIEW_RESULTS_ACTION = RUN_RESULTS_ACTION;
    public static final guiAction RUN_SMOKEVIEW_ACTION = act(Intl.intl("Run &Smokeview") + "...", null,
            () -> showResults(FDSRunMonitor.ResultsApp.SMOKEVIEW));
    /**
     * Always enabled. Its exception is thrown on whatever thread handles the action event.
     */
    public static final guiAction CRASH_ELTABEX = new Act(Intl.intl("Crash EltaBex"), null, 0, () -> {
        throw new IllegalStateException("Crash requested by the user (crash accelerator)");
    }, () -> true);

    // named only
    public static final guiAction ADD_PART_LOC_ACTION = namedTool(Intl.intl("New Initial Particles"));
    public static final guiAction ADD_INIT_REGION_ACTION = namedTool(Intl.intl("New Init Region"));
    public static final guiAction GLOBAL_ADD_GROUP_ACTION = namedTool(Intl.intl("New Group"));
    public static final guiAction VIEW_HRR_RESULTS_ACTION = named(Intl.intl("Plot HRR"));
    public static final guiAction VIEW_DEVC_RESULTS_ACTION = named(Intl.intl("Plot Devices"));
    public static final guiAction VIEW_CTRL_RESULTS_ACTION = named(Intl.intl("Plot Controls"));
    public static final guiAction TC_PLOTS_ACTION = named(Intl.intl("Plot Time History Results"));
    public static final guiAction EDIT_LIBRARIES_ACTION = named(Intl.intl("Edit Libraries"));
    public static final guiAction APPEARANCE_MANAGER_ACTION = named(Intl.intl("Edit Appearances"));
    public static final guiAction ZONES_ACTION = named(Intl.intl("Edit Zones"));
    public static final guiAction ADD_HVAC_NODE_ACTION = named(Intl.intl("New HVAC Node"));
    public static final guiAction ADD_HVAC_DUCT_ACTION = named(Intl.intl("New HVAC Duct"));
    public static final guiAction CHANGE_GROUP = named(Intl.intl("Change Group"));
    public static final guiAction CONTROLS_ACTION = named(Intl.intl("Edit Activation Controls"));
    public static final guiAction NEW_SIMCTRL_ACTION = named(Intl.intl("New Simulation Control"));
    public static final guiAction NEW_TIME_DEVC_ACTION = named(Intl.intl("New Time Device"));
    public static final guiAction NEW_ASPIRATOR_SAMPLER_ACTION = named(Intl.intl("New Aspiration Sampler"));
    public static final guiAction NEW_ASPIRATOR_ACTION = named(Intl.intl("New Aspiration Detector"));
    public static final guiAction NEW_GAS_POINT_DEVICES_ACTION = named(Intl.intl("New Gas-phase Devices"));
    public static final guiAction NEW_SOLID_POINT_DEVICES_ACTION = named(Intl.intl("New Solid-phase Devices"));
    public static final guiAction NEW_THERMOCOUPLE_ACTION = named(Intl.intl("New Thermocouple"));
    public static final guiAction NEW_FLOW_MEASURER_ACTION = named(Intl.intl("New Flow Measuring Device"));
    public static final guiAction NEW_HEAT_RELEASE_RATE_MEASURER_ACTION = named(Intl.intl("New Heat Release Rate Device"));
    public static final guiAction NEW_LAYER_INFORMATION_MEASURER_ACTION = named(Intl.intl("New Layer Zoning Device"));
    public static final guiAction NEW_PATH_OBSCURATION_MEASURER_ACTION = named(Intl.intl("New Path Obscuration Device"));
    public static final guiAction NEW_HEAT_DETECTOR_DEVICE_ACTION = named(Intl.intl("New Heat Detector"));
    public static final guiAction NEW_SMOKE_DETECTOR_ACTION = named(Intl.intl("New Smoke Detector"));
    public static final guiAction NEW_HVAC_DUCT_DEVICE_ACTION = named(Intl.intl("New HVAC Duct Device"));
    public static final guiAction NEW_HVAC_NODE_DEVICE_ACTION = named(Intl.intl("New HVAC Node Device"));
    public static final guiAction NEW_SPRINKLER_DEVICE_ACTION = named(Intl.intl("New Sprinkler"));
    public static final guiAction NEW_NOZZLE_ACTION = named(Intl.intl("New Nozzle"));
    public static final guiAction NEW_SPRINKLER_LINK_ACTION = named(Intl.intl("New Sprinkler Link"));
    public static final guiAction NEW_DRY_PIPE_ACTION = named(Intl.intl("New Dry Pipe"));
    public static final guiAction MSR_STATS_ACTION = named(Intl.intl("Statistics"));
    public static final guiAction ARCHIVE_RESULTS = named(Intl.intl("Archive Results"));
    public static final guiAction RESTORE_RESULTS = named(Intl.intl("Restore Results"));
    public static final guiAction GLOBAL_ADD_VIEW = named(Intl.intl("New View"));
    public static final guiAction GLOBAL_ADD_SECTION_BOX = named(Intl.intl("New Section Box"));
    public static final guiAction GLOBAL_RESET_SECTION_BOX = named(Intl.intl("Reset Section Boxes"));
    public static final guiAction GLOBAL_SAVE_VIEW_CAMERA = named(Intl.intl("Save View Camera"));
    public static final guiAction GLOBAL_SHOW_VIEW_CAMERA = named(Intl.intl("Show View Camera"));

    /**
     * These getters return the same instance every time, so menus and toolbars that share an
     * action also share its enabled state and label.
     */
    public static guiAction getUndoAction() { return UNDO; }
    public static guiAction getRedoAction() { return REDO; }
    public static guiAction getCutAction() { return CUT; }
    public static guiAction getCopyAction() { return COPY; }
    public static guiAction getCopyFDSAction() { return COPY_FDS; }
    public static guiAction getPasteAction() { return PASTE; }
    public static guiAction getDeleteAction() { return DELETE; }
    public static guiAction getFindAction() { return FIND; }
    public static guiAction getProtectAction() { return PROTECT; }
    public static guiAction getHideNodeAction() { return HIDE; }
    public static guiAction getShowNodeAction() { return SHOW; }
    public static guiAction getHideUnselectedNodeAction() { return HIDE_UNSELECTED; }
    public static guiAction getShowAllNodesAction() { return SHOW_ALL; }
    public static guiAction getRotateAction() { return ROTATE; }
    public static guiAction getScaleAction() { return SCALE; }
    public static guiAction getEditSimulationPropertiesAction() { return SIM_PARAMS; }
    public static guiAction getEditOpenMpAction() { return OPENMP; }
    public static guiAction getRunFDSAction() { return RUN_FDS; }
    public static guiAction getResumeFDSAction() { return RESUME_FDS; }
    public static guiAction getRunFDSmpiAction() { return RUN_FDS_MPI; }
    public static guiAction getResumeFDSmpiAction() { return RESUME_FDS_MPI; }
    public static guiAction getRunFDSClusterAction() { return RUN_FDS_CLUSTER; }
    public static guiAction getResumeFDSClusterAction() { return RESUME_FDS_CLUSTER; }
    public static guiAction getResultsPreviewAction() { return RESULTS_PREVIEW; }
    public static guiAction getTCPlotsAction() { return TC_PLOTS_ACTION; }
    /**
     * Unlike the getters above, each of these builds a new disabled action on every call.
     */
    public static guiAction getEditNodeAction() { return namedTool(Intl.intl("Edit Node")); }
    public static guiAction getAddWallAction() { return namedTool(Intl.intl("New Wall")); }
    public static guiAction getAddHoleAction() { return namedTool(Intl.intl("New Hole")); }
    public static guiAction getAddVentAction() { return namedTool(Intl.intl("New Vent")); }
    public static guiAction getAddSlabAction() { return namedTool(Intl.intl("New Slab")); }
    public static guiAction getAddPartCloudAction() { return namedTool(Intl.intl("New Particle Cloud")); }
    public static guiAction getGridAction() { return named(Intl.intl("Edit Meshes")); }
    public static guiAction getExSpecListAction() { return named(Intl.intl("Edit Species")); }
    public static guiAction getReactionManagerAction() { return named(Intl.intl("Edit Reactions")); }
    public static guiAction getMaterialManagerAction() { return named(Intl.intl("Edit Materials")); }
    public static guiAction getSurfaceManagerAction() { return named(Intl.intl("Edit Surfaces")); }
    public static guiAction getParticleAction() { return named(Intl.intl("Edit Particles")); }
    public static guiAction getHvacListAction() { return named(Intl.intl("Edit HVAC")); }
    public static guiAction getTranslateAction() { return named(Intl.intl("Translate")); }
    public static guiAction getMirrorAction() { return named(Intl.intl("Mirror")); }
    public static guiAction getRasterizeAction() { return named(Intl.intl("Rasterize")); }
    public static guiAction getHeatLinkModelManagerAction() { return named(Intl.intl("Edit Heat Detector Links")); }
    public static guiAction getSmokeDetectorModelsAction() { return named(Intl.intl("Edit Smoke Detector Models")); }
    public static guiAction getSprayModelManagerAction() { return named(Intl.intl("Edit Spray Models")); }
    public static guiAction getSprinklerLinkModelManagerAction() { return named(Intl.intl("Edit Sprinkler Links")); }
    public static guiAction getProfListAction() { return named(Intl.intl("Solid Profiles")); }
    public static guiAction getSliceAction() { return named(Intl.intl("2D Slices")); }
    public static guiAction getSlice3DAction() { return named(Intl.intl("3D Slices")); }
    public static guiAction getBoundaryConditionAction() { return named(Intl.intl("Boundary Quantities")); }
    public static guiAction getIsosurfaceAction() { return named(Intl.intl("Isosurfaces")); }
    public static guiAction getPlot3DAction() { return named(Intl.intl("Plot3D Data")); }

    /** Connects the actions to the model: their enabled states follow its events and its undo history. */
    public static void init(PyroMod mod) {
        s_mod = mod;
        TaskManager tm = mod.getTaskManager();
        // Relabels Undo and Redo with the next task's description, for example "Undo Paste". When
        // there is nothing to undo or redo, the label falls back to the plain word.
        tm.addChangeListener(e -> {
            UNDO.putValue(Action.NAME, tm.canUndo() ? Intl.intl("Undo") + " " + tm.getUndoDescription() : Intl.intl("Undo"));
            REDO.putValue(Action.NAME, tm.canRedo() ? Intl.intl("Redo") + " " + tm.getRedoDescription() : Intl.intl("Redo"));
            updateAll();
        });
        // Every batch of model events makes every supplier check again, so the actions follow
        // changes that reach the model through its events.
        mod.getEvents().addObserver(events -> updateAll());
        updateAll();
    }

    /** Called when the application window is activated. */
    public static void applicationActivated(EltaBex app) {
        updateAll();
    }

    private static void updateAll() {
        for (guiAction a : s_actions)
            a.updateEnabled();
        // Protect is a toggle, so its label names the step it would take next.
        PROTECT.putValue(Action.NAME, s_mod != null && s_mod.isWriteProtected() ? Intl.intl("Remove Protection") : Intl.intl("Protect"));
    }

    public static Icon createIcon(String path) {
        return PyroGuiUtil.loadIcon(path);
    }

    // ---- edit

    private static List<IPyroObject> selection() {
        // With a model this is a new list copied from the selection model. Without a model it is
        // an empty list.
        return s_mod == null ? List.of() : new ArrayList<>(s_mod.getSelectionModel().getSelected());
    }

    /** @return every object of the model (not the groups) */
    private static List<IPyroObject> allObjects() {
        // Collects the flattened contents of each tree root, in root order.
        List<IPyroObject> all = new ArrayList<>();
        for (Composite<?> root : s_mod.getTreeRoots())
            all.addAll(root.flatten());
        return all;
    }

    /** @return the objects, each group replaced by its members (the view reads the members' flags) */
    private static List<IPyroObject> members(List<IPyroObject> objs) {
        List<IPyroObject> res = new ArrayList<>();
        for (IPyroObject o : objs)
            res.addAll(o instanceof Composite ? ((Composite<?>) o).flatten() : List.of(o));
        return res;
    }

    /** Runs an undoable task doing run and undone by undo. */
    private static void exec(String desc, Runnable run, Runnable undo) {
        // Wraps run and undo in a Task under the given description. execute always reports
        // success.
        s_mod.getTaskManager().exec(new Task() {
            protected boolean execute() {
                run.run();
                return true;
            }

            // isUndoable is true, so every exec call adds a step to the undo history.
            public boolean isUndoable() { return true; }

            public void undo() { undo.run(); }
        }, desc, 1);
    }

    private static void copy() {
        s_clipboard.clear();
        s_clipParents.clear();
        for (IPyroObject o : selection()) {
            // An object without a parent has no composite to be pasted back into, so it is
            // skipped.
            if (o.getParent() == null) continue;
            // The copy is taken now, so later edits to the original do not change what gets
            // pasted.
            s_clipboard.add(o.copy());
            s_clipParents.add(o.getParent());
        }
        updateAll();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void paste() {
        List<IPyroObject> copies = new ArrayList<>();
        List<Composite> parents = new ArrayList<>();
        for (int i = 0; i < s_clipboard.size(); i++) {
            // Entries whose source composite belongs to a different model are left out, so a
            // clipboard filled under another model pastes nothing here.
            if (s_clipParents.get(i).getModel() != s_mod) continue;
            // Copying again on every paste lets the same clipboard be pasted many times without
            // objects being shared. The copies are made before the task, so run and undo act on
            // the same objects.
            copies.add(s_clipboard.get(i).copy());
            parents.add(s_clipParents.get(i));
        }
        exec(Intl.intl("Paste"), () -> {
            for (int i = 0; i < copies.size(); i++) {
                // Each copy is appended at the end of its source composite and then renamed
                // through the model's autoRename.
                parents.get(i).addChild(parents.get(i).getChildren().size(), copies.get(i));
                s_mod.autoRename(copies.get(i));
            }
            // The pasted copies become the selection, so the next edit action applies to them.
            s_mod.getSelectionModel().setSelected(copies);
        }, () -> {
            for (int i = 0; i < copies.size(); i++)
                parents.get(i).remove(copies.get(i));
        });
    }

    private static void delete(String desc) {
        // The selection is captured when the action fires, not when the task runs.
        List<IPyroObject> objs = selection();
        List<Object[]> removed = new ArrayList<>();
        exec(desc, () -> {
            // The record is rebuilt on every run, so a run after an undo does not keep stale
            // entries.
            removed.clear();
            // Clearing the selection first keeps it from holding objects that are about to leave
            // the model.
            s_mod.getSelectionModel().setSelected(List.of());
            for (IPyroObject o : objs) {
                Composite<?> p = o.getParent();
                if (p == null) continue;
                // Stores the object, its parent and its index at the moment of removal, which
                // comes after any earlier removals in the same batch.
                removed.add(new Object[] { o, p, p.getChildren().indexOf(o) });
                p.remove(o);
            }
        }, () -> {
            // Reinserting in reverse order makes every stored index valid again. For A B C D with
            // B and D deleted, B was removed at index 1 and D at index 2; undo puts D back at 2
            // and then B at 1, giving A B C D.
            for (int i = removed.size() - 1; i >= 0; i--)
                ((Composite<?>) removed.get(i)[1]).addChild((Integer) removed.get(i)[2], (IPyroObject) removed.get(i)[0]);
            // Undo selects the deleted objects again once they are back in their composites.
            s_mod.getSelectionModel().setSelected(objs);
        });
    }

    private static void copyFDS() {
        StringWriter w = new StringWriter();
        try {
            // Renders only the records of the selected objects, using the application's render
            // settings, and puts the text on the system clipboard. An IO error is shown to the
            // user instead.
            FDS.newRenderer(s_mod, EltaBex.getApp().getFDSRenderProps()).renderObjects(selection(), w);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(w.toString()), null);
        } catch (IOException e) {
            error(Intl.intl("Copy FDS"), e);
        }
    }

    private static void find() {
        EltaBex app = EltaBex.getApp();
        String text = JOptionPane.showInputDialog(app.getMainFrame(), Intl.intl("Find objects whose name contains:"), Intl.intl("Find"),
                JOptionPane.QUESTION_MESSAGE);
        // Cancelling returns null, and an empty entry is ignored, so neither changes the
        // selection.
        if (text == null || text.isEmpty()) return;
        List<IPyroObject> found = new ArrayList<>();
        for (IPyroObject o : allObjects())
            if (o.getName() != null && o.getName().toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT)))
                found.add(o);
        if (found.isEmpty())
            JOptionPane.showMessageDialog(app.getMainFrame(), String.format(Intl.intl("No object's name contains \"%s\"."), text),
                    Intl.intl("Find"), JOptionPane.INFORMATION_MESSAGE);
        // This runs even when nothing matched, and in that case it clears the current selection.
        s_mod.getSelectionModel().setSelected(found);
    }

    private static void setVisible(List<IPyroObject> groupsAndObjs, boolean visible, String desc) {
        // Groups are expanded to their members first, so showing or hiding a group changes every
        // member rather than the group's own flag.
        List<IPyroObject> objs = members(groupsAndObjs);
        // Each object's own previous flag is kept, keyed by identity, so undo restores mixed
        // states rather than setting one value for all.
        Map<IPyroObject, Boolean> old = new IdentityHashMap<>();
        for (IPyroObject o : objs)
            old.put(o, o.isVisible());
        exec(desc, () -> {
            for (IPyroObject o : objs) o.setVisible(visible);
        }, () -> {
            for (IPyroObject o : objs) o.setVisible(old.get(o));
        });
    }

    private static void protect() {
        // This does not go through exec, so toggling protection cannot be undone. updateAll then
        // refreshes the Protect label.
        s_mod.setWriteProtected(!s_mod.isWriteProtected());
        updateAll();
    }

    // ---- import / export

    private static void importFDS() {
        EltaBex app = EltaBex.getApp();
        if (!app.promptSaveIfModified(true)) return;
        File file = EltaBex.getFilenames().getOpenFile(app.getMainFrame(), "fds", Intl.intl("FDS Files"));
        if (file == null) return;
        ImportFDSFile tsk = new ImportFDSFile(app, s_mod, file.getAbsolutePath());
        // The import runs as a task of the model's task manager rather than being called directly.
        s_mod.getTaskManager().exec(tsk, Intl.intl("Import FDS File"), 2);
    }

    /** Checks the model before an FDS file is written from it; true if writing should go on. */
    public static boolean validateModel(EltaBex app, PyroMod mod) {
        // Any mesh at all is enough. With no mesh the user decides, and a true result means the
        // file is written.
        if (!mod.getGridManager().flatten().isEmpty()) return true;
        return JOptionPane.showConfirmDialog(app.getMainFrame(), Intl.intl("The model has no mesh; FDS cannot run it.\nWrite the file anyway?"),
                Intl.intl("No Mesh"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
    }

    /** Writes the FDS records of the objects to a file the user chooses, starting in the folder kept under dirPref. */
    public static void exportToFile(Component parent, File suggested, PyroMod mod, Collection<? extends IPyroObject> objs, String dirPref) {
        EltaBex app = EltaBex.getApp();
        File dir = app.getLastDir(dirPref);
        // Without a suggested file, the chooser starts at database.fds in the folder last used for
        // dirPref.
        File file = EltaBex.getFilenames().getSaveFile(parent, suggested != null ? suggested : new File(dir, "database.fds"),
                "fds", Intl.intl("FDS Files"));
        if (file == null) return;
        try (Writer w = new FileWriter(file)) {
            FDS.newRenderer(mod, app.getFDSRenderProps()).renderObjects(objs, w);
            // The folder is remembered only after the records have been written without error.
            app.setLastDir(dirPref, file);
        } catch (IOException e) {
            error(Intl.intl("File Error"), e);
        }
    }

    private static void error(String title, Exception e) {
        e.printStackTrace();
        JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(), Intl.intl("An error occurred") + ":\n" + e.getMessage(), title,
                JOptionPane.ERROR_MESSAGE);
    }

    // ---- analysis

    private static void editSimParams() {
        SimParams.Time time = s_mod.getSimParams().getTime();
        UnitDouble oldStart = time.getStartTime(), oldStop = time.getStopTime();
        // Unset times show as 0 and 1 in the unit of UnitSystem's time source. The old values,
        // null included, are kept for undo.
        ValueField<UnitDouble> start = ValueFields.udFld(oldStart != null ? oldStart : new UnitDouble(0, UnitSystem.getSource(UnitSystem.TIME).getUnit()),
                UnitSystem.getSource(UnitSystem.TIME));
        ValueField<UnitDouble> stop = ValueFields.udFld(oldStop != null ? oldStop : new UnitDouble(1, UnitSystem.getSource(UnitSystem.TIME).getUnit()),
                UnitSystem.getSource(UnitSystem.TIME));
        guiDialog dlg = new guiDialog(EltaBex.getApp().getMainFrame(), Intl.intl("Simulation Parameters"), guiDialog.OK | guiDialog.CANCEL) {
            private static final long serialVersionUID = 1L;

            public boolean validateData(boolean showWarn, boolean allowModify) {
                if (!super.validateData(showWarn, allowModify)) return false;
                // Equal start and end times pass; only an end time before the start time is
                // refused.
                if (stop.getValue().compareTo(start.getValue()) >= 0) return true;
                if (showWarn) JOptionPane.showMessageDialog(this, Intl.intl("The end time must not be before the start time."));
                return false;
            }
        };
        GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
        gb.addTitle(Intl.intl("Time"));
        gb.addIdentRow(new guiLabel(Intl.intl("Begin Time:")), start);
        gb.addIdentRow(new guiLabel(Intl.intl("End Time:")), stop);
        gb.finalizeRows();
        // Cancel leaves the times unchanged and adds nothing to the undo history.
        if (dlg.doModal() != 1) return;
        UnitDouble newStart = start.getValue(), newStop = stop.getValue();
        // The new values are read once after OK, so run and undo switch between two fixed pairs.
        // Each direction fires the sim-params event so listeners see the change.
        exec(Intl.intl("Edit Simulation Parameters"), () -> {
            time.setStartTime(newStart);
            time.setStopTime(newStop);
            s_mod.changedEvt(PyroMod.EVT_SIM_PARAMS_CHANGED);
        }, () -> {
            time.setStartTime(oldStart);
            time.setStopTime(oldStop);
            s_mod.changedEvt(PyroMod.EVT_SIM_PARAMS_CHANGED);
        });
    }

    private static void editOpenMp() {
        SimParams.OpenMp omp = s_mod.getSimParams().getOpenMp();
        guiCheckBox[] flags = { new guiCheckBox(Intl.intl("Number of threads (serial runs):"), omp.getOmpNumThreadsFlag()),
                new guiCheckBox(Intl.intl("Number of threads (MPI runs):"), omp.getOmpNumThreadsMPIFlag()),
                new guiCheckBox(Intl.intl("Stack size:"), omp.getOmpStacksizeFlag()) };
        // vals[i] belongs to flags[i]: serial threads, MPI threads, and stack size.
        guiTextField[] vals = { new guiTextField(), new guiTextField(), new guiTextField() };
        vals[0].setText(omp.getOmpNumThreads());
        vals[1].setText(omp.getOmpNumThreadsMPI());
        vals[2].setText(omp.getOmpStacksize());
        guiDialog dlg = new guiDialog(EltaBex.getApp().getMainFrame(), Intl.intl("OpenMP Settings"), guiDialog.OK | guiDialog.CANCEL) {
            private static final long serialVersionUID = 1L;

            public boolean validateData(boolean showWarn, boolean allowModify) {
                // Only the two thread counts are checked here, and only when their box is ticked:
                // "4" passes, while "0" and "04" fail.
                for (int i = 0; i < 2; i++)
                    if (flags[i].isSelected() && !vals[i].getText().trim().matches("[1-9]\\d*")) {
                        if (showWarn) JOptionPane.showMessageDialog(this, Intl.intl("The number of threads must be a whole number above 0."));
                        return false;
                    }
                // A stack size is digits with an optional B, K, M or G in either case, for example
                // "512" or "16m".
                if (flags[2].isSelected() && !vals[2].getText().trim().matches("\\d+[BKMGbkmg]?")) {
                    if (showWarn) JOptionPane.showMessageDialog(this, Intl.intl("The stack size must be a size such as 16M."));
                    return false;
                }
                return super.validateData(showWarn, allowModify);
            }
        };
        GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
        for (int i = 0; i < 3; i++) {
            vals[i].setColumns(8);
            gb.addIdentRow(flags[i], vals[i]);
        }
        gb.finalizeRows();
        if (dlg.doModal() != 1) return;
        // The values go straight into the settings without a task, so this edit cannot be undone.
        // The text is stored even for rows whose box is not ticked.
        omp.setOmpNumThreadsFlag(flags[0].isSelected());
        omp.setOmpNumThreads(vals[0].getText().trim());
        omp.setOmpNumThreadsMPIFlag(flags[1].isSelected());
        omp.setOmpNumThreadsMPI(vals[1].getText().trim());
        omp.setOmpStacksizeFlag(flags[2].isSelected());
        omp.setOmpStacksize(vals[2].getText().trim());
        s_mod.changedEvt(PyroMod.EVT_SIM_PARAMS_CHANGED);
    }

    /** @return the FDS file of the model's runs: <CHID>.fds next to the model file, null if the model has no file */
    private static File getRunFile() {
        String fn = EltaBex.getApp().getFilename();
        if (fn == null) return null;
        File model = new File(fn);
        String chid = s_mod.getSimParams().getCHID();
        // A blank CHID falls back to the model file's name without its last extension, so
        // "office.test.dat" gives "office.test".
        if (chid == null || chid.trim().isEmpty())
            chid = model.getName().replaceFirst("\\.[^.]*$", "");
        // The run file is placed beside the model file, so the run's output ends up in the model's
        // folder.
        return new File(model.getAbsoluteFile().getParentFile(), chid.trim() + ".fds");
    }

    /**
     * Writes the model's FDS file and runs it in a new FDSRunMonitor.
     * @param mode how FDS runs; null for a results preview
     * @param resume if FDS restarts from its checkpoint
     */
    private static void runFDS(FDSRun.Mode mode, boolean resume) {
        EltaBex app = EltaBex.getApp();
        // A model without meshes asks first, and refusing stops before anything is saved or
        // written.
        if (!validateModel(app, s_mod)) return;
        boolean autosave = PyroPrefs.getBoolean(PyroPrefs.AUTOSAVE_ON_RUN_FDS);
        // The run file lives next to the model file, so an unsaved model must be saved first. With
        // autosave on, no question is asked.
        if (app.getFilename() == null) {
            if (!autosave && JOptionPane.showConfirmDialog(app.getMainFrame(), Intl.intl("The model must be saved before FDS runs. Save it now?"),
                    Intl.intl("Run FDS"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
            if (!app.doSave(false)) return;
        } else if (autosave && !app.saveIfModified()) {
            return;
        }
        File file = getRunFile();
        // The mesh count is passed to the monitor for MPI and cluster runs, and it caps the
        // process total in the cluster dialog.
        int meshes = s_mod.getGridManager().flatten().size();
        // Only cluster runs ask for hosts. Cancelling that dialog stops the run before any file is
        // written.
        Map<String, Integer> hosts = mode == FDSRun.Mode.CLUSTER ? askHosts(meshes) : null;
        if (mode == FDSRun.Mode.CLUSTER && hosts == null) return;
        // The restart and preview flags are set on a new props object built from the
        // application's, so they apply to this run only.
        FDSRenderProps props = new FDSRenderProps(app.getFDSRenderProps());
        props.setRestart(resume);
        props.setPreview(mode == null);
        try {
            // A write error is shown to the user, and the run does not start.
            FDS.newRenderer(s_mod, props).renderFile(file);
        } catch (IOException e) {
            error(Intl.intl("File Error"), e);
            return;
        }
        // Only real runs are recorded as the model's last run; previews are not.
        if (mode != null)
            s_mod.setLastFDSRun(new FDSRun(mode));
        // The OpenMP settings are read here and passed to the monitor on the run thread.
        SimParams.OpenMp omp = s_mod.getSimParams().getOpenMp();
        FDSRunMonitor monitor = new FDSRunMonitor((mode == null ? Intl.intl("Results Preview") : Intl.intl("FDS Simulation")) + " - " + file.getName(),
                file.getAbsolutePath());
        // The monitor runs on its own thread, so the event thread is not held while FDS starts.
        // The branch follows the mode, and null means a preview.
        new Thread(() -> {
            if (mode == null) monitor.previewResults(omp);
            else if (mode == FDSRun.Mode.PARALLEL) monitor.startFDSmpi(meshes, omp);
            else if (mode == FDSRun.Mode.CLUSTER) monitor.startClusterFDS(hosts, meshes, new File(PyroPrefs.getFDSLocation()), omp);
            else monitor.startFDS(omp);
        }, "FDS run").start();
    }

    /** Asks the hosts of a cluster run and their process counts; null if cancelled. */
    private static Map<String, Integer> askHosts(int meshes) {
        String local;
        try {
            // The local host name fills the first row. If it cannot be resolved, "localhost" is
            // used instead.
            local = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            local = "localhost";
        }
        DefaultTableModel model = new DefaultTableModel(new Object[] { Intl.intl("Host"), Intl.intl("Processes") }, 0) {
            private static final long serialVersionUID = 1L;

            public Class<?> getColumnClass(int c) { return c == 0 ? String.class : Integer.class; }
        };
        // The row count comes from the last cluster run, with a minimum of one. The first row asks
        // for one process per mesh (at least one), and every other row asks for one.
        int rows = Math.max(1, PyroPrefs.getInt(PyroPrefs.PREF_CLUSTER_NUMHOSTS));
        for (int i = 0; i < rows; i++)
            model.addRow(new Object[] { i == 0 ? local : "", i == 0 ? Math.max(1, meshes) : 1 });
        JTable table = new JTable(model);
        JButton add = new JButton(Intl.intl("Add Host")), remove = new JButton(Intl.intl("Remove Host"));
        add.addActionListener(e -> model.addRow(new Object[] { "", 1 }));
        remove.addActionListener(e -> {
            // At least one row always stays.
            if (model.getRowCount() > 1) model.removeRow(model.getRowCount() - 1);
        });
        // validateData fills this map when OK is pressed, and the map is returned. A LinkedHashMap
        // keeps the hosts in table order.
        Map<String, Integer> hosts = new LinkedHashMap<>();
        guiDialog dlg = new guiDialog(EltaBex.getApp().getMainFrame(), Intl.intl("Cluster Hosts"), guiDialog.OK | guiDialog.CANCEL) {
            private static final long serialVersionUID = 1L;

            public boolean validateData(boolean showWarn, boolean allowModify) {
                // Commits a cell that is still being edited, so the value typed into it is read
                // below.
                if (table.isEditing()) table.getCellEditor().stopCellEditing();
                hosts.clear();
                int total = 0;
                for (int i = 0; i < model.getRowCount(); i++) {
                    Object h = model.getValueAt(i, 0), n = model.getValueAt(i, 1);
                    // Blank host names, empty or non-integer counts, and counts below 1 are all
                    // refused.
                    if (h == null || h.toString().trim().isEmpty() || !(n instanceof Integer) || (Integer) n < 1) {
                        if (showWarn) JOptionPane.showMessageDialog(this, Intl.intl("Each host needs a name and at least one process."));
                        return false;
                    }
                    // Rows naming the same host are merged and their counts summed, so "a" with 1
                    // and "a" with 2 gives a = 3.
                    hosts.merge(h.toString().trim(), (Integer) n, Integer::sum);
                    total += (Integer) n;
                }
                // The total may not exceed the mesh count, which is taken as 1 when there are no
                // meshes. With 4 meshes, hosts of 2 and 3 processes total 5 and are refused.
                if (total <= Math.max(1, meshes)) return true;
                if (showWarn) JOptionPane.showMessageDialog(this, String.format(Intl.intl("FDS cannot run more processes (%d) than meshes (%d)."), total, meshes));
                return false;
            }
        };
        GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
        JScrollPane sp = new JScrollPane(table);
        sp.setPreferredSize(new java.awt.Dimension(320, 140));
        gb.addFilledRow(sp);
        gb.addRow(add, remove);
        gb.finalizeRows();
        // Cancel returns null, which runFDS treats as a reason to stop the run.
        if (dlg.doModal() != 1) return null;
        // The number of rows is saved, so the next cluster run offers as many.
        PyroPrefs.set(PyroPrefs.PREF_CLUSTER_NUMHOSTS, model.getRowCount(), true);
        return hosts;
    }

    /** Shows the results of the model's last run in the results viewer or Smokeview. */
    private static void showResults(FDSRunMonitor.ResultsApp viewer) {
        File fds = getRunFile();
        // The results file has the run file's base name with .smv in place of .fds.
        File smv = fds == null ? null : new File(fds.getParentFile(), fds.getName().replaceFirst("\\.fds$", ".smv"));
        // Without a model file or an existing .smv file, the user is told and no viewer starts.
        if (smv == null || !smv.isFile()) {
            JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(), Intl.intl("No results were found for this model. Save it and run FDS first."),
                    viewer.name, JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The viewer starts on its own thread, which is named after the viewer.
        new Thread(() -> FDSRunMonitor.showResults(viewer, null, smv), viewer.name).start();
    }
}
