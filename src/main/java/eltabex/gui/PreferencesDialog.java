/*
 * Shows a modal preferences dialog with five tabbed panels, each of which copies stored settings
 * into its widgets and writes the widgets back. The constructor adds the panels in a fixed order,
 * records each tab's index, loads every panel and then selects the requested tab. saveData pauses
 * the mediator's updates, asks each panel to save in that same order, persists the preferences
 * through the application and then resumes updates. Most values go through the static setPref
 * overloads, while a few go straight to application objects such as the FDS render properties, the
 * recent-files menu and the FDS compatibility setting. Each panel's loadData and saveData read and
 * write the same set of keys, so the two stay symmetric.
 */
package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.NonSI;

import eltabex.FDSVersion;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.Version;
import eltabex.io.fds.FDSRenderProps;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.scene3d.gui.GPUInfoPnl;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.TypedProp;

/**
 * Manages the EltaBex preferences.
 */
public class PreferencesDialog extends guiDialog {

    private static final long serialVersionUID = -6104217703945371899L;
    /**
     * Insertion-ordered map, so loadValues and saveData visit the panels in the order they were
     * added: EltaBex, Record View, FDS, Results, Rendering.
     */
    private final Map<Tabs,PrefsPanel> d_tabPanels;
    /**
     * Mediator taken from the application at construction; saveData pauses and resumes its updates
     * around the panel saves.
     */
    private final PyroMod d_pyroMod;

    /**
     * Allows subclasses to implement routines for loading and saving the data in their panels.
     */
    private static abstract class PrefsPanel extends guiPanel {

        private static final long serialVersionUID = 1906931603730818333L;

        /**
         * Passes the layout straight to guiPanel; every panel in this dialog supplies a
         * GridBagLayout.
         */
        public PrefsPanel(LayoutManager lmgr) {
            super(lmgr);
        }

        /**
         * Loads the data that the panel is for.
         */
        public abstract void loadData();

        /**
         * Saves the data that the panel is for.
         */
        public abstract void saveData();
    }

    /**
     * Tabs for the dialog
     */
    public enum Tabs {
        /**
         * Each description is localized once, when the enum class is initialized, and is then used
         * as the tab title.
         */
        ELTABEX(Intl.intl("EltaBex")),
        RECORDVIEW(Intl.intl("Record View")),
        FDS(Intl.intl("FDS")),
        RESULTS(Intl.intl("Results")),
        RENDERING(Intl.intl("Rendering"));

        /**
         * Tab title text; the constructor's addTab uses it as the JTabbedPane label.
         */
        public final String desc;

        Tabs(String desc) {
            this.desc = desc;
        }
    }

    /**
     * Constructs the PreferencesDialog with the "EltaBex" tab selected. Use another constructor to have another tab
     * selected.
     */
    public PreferencesDialog(Supplier<IPropertySet> getRenderPref, Supplier<IPropertySet> getRenderComp) {
        // Delegates with ELTABEX as the tab that is selected first.
        this(getRenderPref, getRenderComp, Tabs.ELTABEX);
    }

    /**
     * Constructs the PreferencesDialog with the given tab selected.
     */
    @SuppressWarnings("ConstantConditions")
    public PreferencesDialog(Supplier<IPropertySet> getRenderPref, Supplier<IPropertySet> getRenderComp, Tabs defTab) {
        // Parents the dialog on the application's active frame and requests both OK and Cancel
        // buttons.
        super(Application.getApp().getActiveFrame(), Intl.intl("Preferences"), OK | CANCEL);
        EltaBex pySim = EltaBex.getApp();
        d_pyroMod = pySim.getMediator();
        JTabbedPane tabs = new JTabbedPane();
        // Remembers each tab's position in the tabbed pane, so defTab can be selected once all
        // tabs exist.
        Map<Tabs,Integer> tabMap = new HashMap<>();
        d_tabPanels = new LinkedHashMap<>();

        // Add panels to the tab
        BiConsumer<Tabs,PrefsPanel> addTab = (tab,panel) -> {
            d_tabPanels.put(tab,panel);
            panel.setBorder(BorderFactory.createEmptyBorder(12,12,12,12));
            // Reads the count before the add, so it equals the new tab's index: the first tab gets
            // 0 and RENDERING, added fifth, gets 4.
            int tabIx = tabs.getTabCount();
            tabs.add(tab.desc,panel);
            tabMap.put(tab,tabIx);
        };
        addTab.accept(Tabs.ELTABEX, new EltaBexPanel());
        addTab.accept(Tabs.RECORDVIEW, new RecordViewPanel());
        addTab.accept(Tabs.FDS, new FDSPanel());
        addTab.accept(Tabs.RESULTS, new ResultsPanel());
        // OpenGL info is read lazily from the 3D view's render component
        EltaBex app = EltaBex.getApp();
        Supplier<IRenderSurface.OpenGLInfo> getRenderInfo = () -> app.get3DView().getRenderComp().getOpenGLInfo(); 
        // The rendering panel also receives the two property-set suppliers, which drive its row of
        // render-preference buttons.
        addTab.accept(Tabs.RENDERING, new DisplayPanel(
            getRenderPref,
            getRenderComp,
            getRenderInfo
            ));

        // Finalize GUI by adding the tabs
        guiPanel dlgPanel = getDialogPane();
        dlgPanel.add(tabs, BorderLayout.CENTER);
        // Runs only after every panel is in d_tabPanels, so each widget holds its stored value
        // before the dialog is shown.
        loadValues();
        // Every Tabs constant is added above, so the lookup finds an index; defTab must not be
        // null, since the missing key would yield null and unboxing it throws
        // NullPointerException.
        tabs.setSelectedIndex(tabMap.get(defTab));
    }

    /**
     * Loads the values for each panel
     */
    public void loadValues() {
        // Calling this again overwrites any unsaved edits in the widgets with the currently stored
        // values.
        for (PrefsPanel p : d_tabPanels.values()) {
            p.loadData();
        }
    }

    /**
     * Saves the data contained in the dialog.
     */
    public void saveData() {
        // Mediator updates stay paused while all five panels write, and resume only after the
        // preferences have been persisted.
        d_pyroMod.pauseUpdates();
        for (PrefsPanel p : d_tabPanels.values()) {
            p.saveData();
        }
        // Persisting happens once, after every panel has written its values.
        EltaBex.getApp().superSavePreferences();
        d_pyroMod.resumeUpdates();
    }

    /**
     * Saves a preference.
     * 
     * @param prop the preference property.
     * @param value the value to save to the preference
     */
    public static <T> void setPref(TypedProp<T> prop, T value) {
        // The type parameter ties the value to the property's type, so a Boolean property accepts
        // only a Boolean; the false flag is passed on unchanged.
        EltaBex.setPref(prop, value, false);
    }

    /**
     * Saves a unit-valued preference, converted to the preference's storage unit.
     */
    public static void setPref(PyroPrefs.UDProp prop, UnitDouble value) {
        // Converts to the property's storage unit before storing; for example, if that unit were
        // seconds, a 10-minute interval would be stored as 600.0.
        EltaBex.setPref(prop, value.getValue(prop.d_storeUnit), false);
    }

    // 
    //
    // The following are panels that are part of the PreferencesDialog
    //
    //
    
    /**
     * Panel with user configurable settings for the 3D rendering.
     */
    @SuppressWarnings("Convert2Lambda")
    private static class DisplayPanel extends PrefsPanel {

        private static final long serialVersionUID = -1830210112889756964L;
        /**
         * Starts unchecked; its state gates the depth-redraw box through LinkStatus and the
         * listener below.
         */
        private final guiCheckBox d_useFastColorRedraws = new guiCheckBox(Intl.intl("Hardware accelerated cursor"),
                false);
        private final guiCheckBox d_useFastDepthRedraws;
        private final guiCheckBox d_useVertexBuffers;
        /**
         * Items are Boolean values, true for hardware shaders and false for the compatibility
         * renderer, and the selected Boolean is saved as PREF_SCENESHADERS.
         */
        private final guiComboBox<Boolean> d_sceneGeomRender;

        public DisplayPanel(Supplier<IPropertySet> getRenderPref, Supplier<IPropertySet> getRenderComp, Supplier<IRenderSurface.OpenGLInfo> getRenderInfo) {
            super(new GridBagLayout());
            // Init GUI components
            d_useFastColorRedraws.setToolTipText(Intl.intl("Accelerates drawing and editing objects in complex models."));
            d_useFastDepthRedraws = new guiCheckBox(Intl.intl("Hardware accelerated 3D editing (only available on some hardware)"), false);
            d_useVertexBuffers = new guiCheckBox(Intl.intl("Hardware accelerated vertex buffers"));
            d_useVertexBuffers.setToolTipText(Intl.intl("Can greatly improve performance in the 3D and 2D Views"));
            // Pairs each Boolean value with the label shown for it in the list.
            d_sceneGeomRender = guiUtil.newCombo(
                    true, Intl.intl("Use Hardware Shaders"),
                    false, Intl.intl("Use Compatibility Renderer")
            );
            guiLabel sceneGeomLbl = new guiLabel(Intl.intl("Scene Geometry:"));
            // The html prefix lets Swing render the <br> and <b> markup inside the localized
            // tooltip text.
            sceneGeomLbl.setToolTipText("<html>" + Intl.intl("Determines how scene geometry is rendered.<br>"
                        + "<b>Use Hardware Shaders</b>: Improves shading quality and may improve rendering "
                        + "performance with some GPUs.<br>"
                        + "<b>Use Compatibility Renderer</b>: For use on older GPUs."));
            // Link some components
            LinkStatus.link(d_useFastColorRedraws, new Component[]{d_useFastDepthRedraws});
            // Unchecking the color box also clears the depth box, so a later save writes false for
            // both; checking it leaves the depth box as it was.
            d_useFastColorRedraws.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    if (!d_useFastColorRedraws.isSelected()) {
                        d_useFastDepthRedraws.setSelected(false);
                    }
                }
            });
            // Used by the render-preference buttons; it passes onlyIfDefined as true, whereas the
            // no-argument loadData passes false.
            Consumer<IPropertySet> loadPrefs = prefs -> {
                loadData(prefs, true);
            };
            // Layout components
            GridBagHelper gb = new GridBagHelper(this);
            gb.addTitle(Intl.intl("GPU Information"));
            gb.addIdentRow(new GPUInfoPnl(getRenderInfo, true),1.0,0);
            gb.addSeparator();
            // Button row built from the two property-set suppliers, with loadPrefs as the callback
            // that pushes a property set back into these widgets.
            gb.addRow(guiUtil.getRenderPrefsBtns(getRenderPref, getRenderComp, loadPrefs),1.0,0,GridBagHelper.Anchor.CENTER);
            gb.addIdentRow(d_useFastColorRedraws,0);
            gb.addIdentRow(d_useVertexBuffers,0);
            gb.addIdentRow(sceneGeomLbl,d_sceneGeomRender);
            gb.finalizeRows();
        }

        @Override
        public void loadData() {
            // Reads from the global PyroPrefs instance with onlyIfDefined false.
            loadData(PyroPrefs.instance(), false);
        }
        
        /**
         * Shared by both load paths; the four keys are the same ones saveData writes.
         */
        private void loadData(IPropertySet props, boolean onlyIfDefined) {
            guiUtil.loadPref(props, onlyIfDefined, d_useFastColorRedraws, PyroPrefs.PREF_DRAWCOLORBUFFER);
            guiUtil.loadPref(props, onlyIfDefined, d_useFastDepthRedraws, PyroPrefs.PREF_DRAWDEPTHBUFFER);
            guiUtil.loadPref(props, onlyIfDefined, d_useVertexBuffers, PyroPrefs.PREF_USEVERTEXBUFFERS);
            guiUtil.loadPref(props, onlyIfDefined, d_sceneGeomRender, PyroPrefs.PREF_SCENESHADERS);
        }

        @Override
        public void saveData() {
            // Each widget is written through the typed setPref; the scene-geometry entry stores
            // the Boolean taken from the combo.
            setPref(PyroPrefs.PREF_DRAWCOLORBUFFER, d_useFastColorRedraws.isSelected());
            setPref(PyroPrefs.PREF_DRAWDEPTHBUFFER, d_useFastDepthRedraws.isSelected());
            setPref(PyroPrefs.PREF_USEVERTEXBUFFERS, d_useVertexBuffers.isSelected());
            setPref(PyroPrefs.PREF_SCENESHADERS, d_sceneGeomRender.getSelectedItem());
        }
    }

    /**
     * Panel with user configurable EltaBex options.
     */
    private static class EltaBexPanel extends PrefsPanel {

        private static final long serialVersionUID = 2460256735511807191L;
        private final guiCheckBox d_easyReadFormatBox;
        private final ValueField<Integer> d_easyReadPrecision;
        private final ValueField<Integer> d_numMRUFiles;
        private final guiCheckBox d_autosave;
        private final ValueField<UnitDouble> d_autosaveInterval;
        private final guiCheckBox d_createBackupOnOpen;
        private final guiCheckBox d_recordPreview;
        private final guiCheckBox d_showSplash;

        public EltaBexPanel() {
            super(new GridBagLayout());
            TitleSeparator fileFormatLabel = new TitleSeparator(Intl.intl("FDS File Format"));
            d_easyReadFormatBox = new guiCheckBox(Intl.intl("Format FDS file for easy reading"));
            // Precision field is constrained by IntVR.above(2, true).
            d_easyReadPrecision = ValueFields.intFld(IntVR.above(2, true));
            guiLabel precisionLbl = new guiLabel(Intl.intl("Max precision:"));
            // The precision field and its label follow the easy-reading checkbox through
            // LinkStatus.
            LinkStatus.link(d_easyReadFormatBox, new Component[]{d_easyReadPrecision, precisionLbl});

            TitleSeparator autosaveLabel = new TitleSeparator(Intl.intl("Options"));
            // The recent-files count is bounded to 1 through 30 by the validator.
            d_numMRUFiles = ValueFields.intFld(IntVR.between(1, 30, true, true));
            d_autosave = new guiCheckBox(Intl.intl("Autosave:"));
            // The interval field starts at 10 minutes, is constrained to values above 0 minutes,
            // and is displayed in the TIME_MIN unit source.
            UnitDouble tenMin = new UnitDouble(10.0, NonSI.MINUTE);
            UnitDoubleVR aboveZeroMin = UnitDoubleVR.above(new UnitDouble(0.0, NonSI.MINUTE), false);
            d_autosaveInterval = ValueFields.udFld(tenMin, aboveZeroMin, UnitSystem.getSource(UnitSystem.TIME_MIN));
            // The interval field follows the autosave checkbox through LinkStatus.
            LinkStatus.link(d_autosave, new Component[]{d_autosaveInterval});
            d_createBackupOnOpen = new guiCheckBox(Intl.intl("Create Backup on Open"));
            d_recordPreview = new guiCheckBox(Intl.intl("Record Preview"));
            d_showSplash = new guiCheckBox(Intl.intl("Show Splash Screen on Startup"));

            GridBagHelper gb = new GridBagHelper(this);
            gb.addFilledRow(fileFormatLabel);
            gb.addIdentRow(d_easyReadFormatBox, 0);
            gb.indent();
            // Indenting puts the precision row visually under the easy-reading checkbox.
            gb.addIdentRow(precisionLbl, d_easyReadPrecision);
            gb.unindent();
            gb.addFilledRow(autosaveLabel);
            gb.addIdentRow(new guiLabel(Intl.intl("Number of Recent Files:")), d_numMRUFiles);
            gb.addIdentRow(d_autosave, d_autosaveInterval);
            gb.addIdentRow(d_createBackupOnOpen, 0);
            gb.addIdentRow(d_recordPreview, 0);
            gb.addIdentRow(d_showSplash, 0);
            gb.finalizeRows();
        }

        @Override
        public void loadData() {
            EltaBex pySim = EltaBex.getApp();
            FDSRenderProps props = pySim.getFDSRenderProps();
            FDSRenderProps.IDecimalFormatter formatter = props.getDecimalFormatter();
            // Easy-reading mode is inferred from the formatter's class: it is checked only when
            // the formatter is a GeneralFormatter.
            d_easyReadFormatBox.setSelected(formatter instanceof FDSRenderProps.GeneralFormatter);
            // A GeneralFormatter supplies its own precision; otherwise the stored
            // FDSFormatGenPrecision value fills the field, so it shows a number even while it is
            // disabled.
            if (formatter instanceof FDSRenderProps.GeneralFormatter) {
                d_easyReadPrecision.setValue(((FDSRenderProps.GeneralFormatter) formatter).precision);
            } else {
                // load from preferences
                d_easyReadPrecision.setValue(PyroPrefs.getInt(PyroPrefs.FDSFormatGenPrecision));
            }
            // The recent-files count comes from the live MRU menu rather than from a preference
            // key.
            d_numMRUFiles.setValue(pySim.getMRUMenu().getNumMenuItems());
            d_autosave.setSelected(PyroPrefs.getBoolean(PyroPrefs.PREF_USEAUTOSAVE));
            d_autosaveInterval.setValue(PyroPrefs.getUnitDouble(PyroPrefs.PREF_AUTOSAVE_INTERVAL));
            d_createBackupOnOpen.setSelected(PyroPrefs.getBoolean(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN));
            d_recordPreview.setSelected(PyroPrefs.getBoolean(PyroPrefs.PREF_RECORD_PREVIEW));
            // The splash flag is read from the application's property set through
            // Application.PROP_SHOWSPLASH, not through PyroPrefs.
            d_showSplash.setSelected(pySim.getPrefs().getBoolean(Application.PROP_SHOWSPLASH));
        }

        @Override
        public void saveData() {
            EltaBex pySim = EltaBex.getApp();
            FDSRenderProps props = pySim.getFDSRenderProps();
            FDSRenderProps.IDecimalFormatter formatter;
            // For example, checked with precision 4 gives GeneralFormatter(4); unchecked gives a
            // ScientificFormatter, and the precision field is ignored.
            if (d_easyReadFormatBox.isSelected()) {
                formatter = new FDSRenderProps.GeneralFormatter(d_easyReadPrecision.getValue());
            } else {
                formatter = new FDSRenderProps.ScientificFormatter();
            }
            // The formatter is set directly on the application's FDS render properties rather than
            // stored through setPref.
            props.setDecimalFormatter(formatter);
            // Applied directly to the MRU menu, mirroring how loadData reads it.
            pySim.getMRUMenu().setNumMenuItems(d_numMRUFiles.getValue());
            setPref(PyroPrefs.PREF_USEAUTOSAVE, d_autosave.isSelected());
            setPref(PyroPrefs.PREF_AUTOSAVE_INTERVAL, d_autosaveInterval.getValue());
            setPref(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN, d_createBackupOnOpen.isSelected());
            setPref(PyroPrefs.PREF_RECORD_PREVIEW, d_recordPreview.isSelected());
            // The splash flag goes through the same typed setPref as the PyroPrefs keys.
            setPref(Application.PROP_SHOWSPLASH, d_showSplash.isSelected());
        }
    }

    /**
     * Panel with user configurable record view options.
     */
    private static class RecordViewPanel extends PrefsPanel {

        private static final long serialVersionUID = -6926992930099772676L;
        /**
         * Raw combo with an editable text area, so the selected item may be a listed string, typed
         * text or a Float set by loadData.
         */
        private guiComboBox d_fontSizeCombo;
        private guiCheckBox d_enableSyntaxHi;

        public RecordViewPanel() {
            super(new GridBagLayout());
            GridBagHelper gbh = new GridBagHelper(this);

            guiLabel fontSizeLabel = new guiLabel(Intl.intl("Font Size:"));
            // Preset sizes offered in the list; other values can still be typed.
            String[] sizes = new String[] { "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36" };

            d_fontSizeCombo = new guiComboBox(Arrays.asList(sizes)) {
                private static final long serialVersionUID = -3857544167298911010L;

                @Override
                public boolean validateData(boolean showWarn, boolean allowModify) {
                    // The base validation runs for its side effects; the value returned below
                    // comes only from the font-size check.
                    super.validateData(showWarn, allowModify);
                    try {
                        // Appending "" turns any item into text; for example, "12" parses to 12.0
                        // and passes, "0.5" fails the range check, and "abc" or a null item
                        // ("null") throws NumberFormatException.
                        float f = Float.parseFloat(getSelectedItem() + "");
                        // Sizes below 1.0 go through the same catch path as unparsable text, so
                        // both produce the same warning.
                        if (f < 1.0) {
                            throw new Exception("Invalid font size.");
                        }
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The message box and focus request happen only when showWarn is set;
                        // either way the method returns false.
                        if (showWarn) {
                            String msg = String.format(Intl.intl("Invalid font size."));
                            showMessageBox(msg);
                            requestFocusHack();
                        }
                        return false;
                    }
                }
            };
            d_fontSizeCombo.setEditable(true);
            gbh.addRow(fontSizeLabel, 2, d_fontSizeCombo);

            d_enableSyntaxHi = new guiCheckBox(Intl.intl("Enable Syntax Highlighting"));

            gbh.addRow(d_enableSyntaxHi, 3);
            gbh.finalizeRows();
        }

        @Override
        public void loadData() {
            float fontSize = PyroPrefs.getFloat(PyroPrefs.RECORD_VIEW_FONTSIZE);
            // Selects the stored Float rather than one of the size strings; saveData parses the
            // item's text, so either form round-trips.
            d_fontSizeCombo.setSelectedItem(fontSize);
            boolean enableSyntaxHiFlag = PyroPrefs.getBoolean(PyroPrefs.SYNTAX_HIGHLIGHT_ENABLE);
            d_enableSyntaxHi.setSelected(enableSyntaxHiFlag);
        }

        @Override
        public void saveData() {
            // Parses the item's text, so "14" is stored as 14.0 and a Float item such as 12.0 is
            // stored unchanged.
            setPref(PyroPrefs.RECORD_VIEW_FONTSIZE, Float.parseFloat("" + d_fontSizeCombo.getSelectedItem()));
            setPref(PyroPrefs.SYNTAX_HIGHLIGHT_ENABLE, d_enableSyntaxHi.isSelected());
        }
    }

    /**
     * A panel with user configurable FDS options.
     */
    private static class FDSPanel extends PrefsPanel {

        private static final long serialVersionUID = 2220889344058346621L;
        /**
         * Filled from FDSVersion.getSupported(); the constructor adds a row for it only when more
         * than one version is listed.
         */
        private final guiComboBox<FDSVersion> d_fdsCompCB;
        private final ExeFileChooserPanel d_svExe;
        private final ExeFileChooserPanel d_fdsExe;
        private final guiCheckBox d_autosaveFileOnRun;
        private final guiCheckBox d_runSV;

        public FDSPanel() {
            super(new GridBagLayout());

            guiLabel fdsCompLbl = new guiLabel("FDS Compability:");
            d_fdsCompCB = new guiComboBox<>(FDSVersion.getSupported());

            boolean x64 = EltaBex.is64Bit();
            // On 64-bit the section title gets an " (x64)" suffix.
            TitleSeparator fdsExecutablesLbl = new TitleSeparator(Intl.intl("Executable Locations")+(x64 ? " (x64)" : ""));
            TitleSeparator fdsExecutionLbl = new TitleSeparator(Intl.intl("Execution"));
            d_autosaveFileOnRun = new guiCheckBox(Intl.intl("Auto-save EltaBex model before running FDS"), false);
            d_runSV = new guiCheckBox(Intl.intl("Run Results when FDS simulation completes"), true);
            // The note names Version.FDS_DESIGN, the same value the FDS chooser uses to size its
            // version label.
            guiLabel compatibilityLbl = new guiLabel(String.format(Intl.intl("NOTE: EltaBex is designed to work with FDS %s and later."), Version.FDS_DESIGN));
            compatibilityLbl.setFont(compatibilityLbl.getFont().deriveFont(Font.BOLD));

            GridBagHelper gb = new GridBagHelper(this);
            gb.addFilledRow(fdsExecutablesLbl);
            // Only the FDS chooser enables version detection, so only it gets a version label;
            // Smokeview's label is null.
            d_svExe = new ExeFileChooserPanel(this, PyroPrefs.FDS_SMOKEVIEW, Intl.intl("Smokeview:"));
            d_fdsExe = new ExeFileChooserPanel(this, PyroPrefs.FDS_SINGLE, Intl.intl("FDS:"), true);
            // The FDS row is placed above the Smokeview row, although the Smokeview chooser is
            // created first.
            d_fdsExe.addToPanel(gb);
            d_svExe.addToPanel(gb);
            gb.addIdentRow(compatibilityLbl, GridBagHelper.REMAINING);
            gb.addFilledRow(fdsExecutionLbl);
            gb.addIdentRow(d_autosaveFileOnRun, 0);
            // With a single supported version the combo is never shown, yet loadData and saveData
            // still set and read it.
            if (d_fdsCompCB.getModel().getSize() > 1) {
                gb.addIdentRow(fdsCompLbl, d_fdsCompCB);
            }
            gb.addIdentRow(d_runSV, 0);
            gb.finalizeRows();
        }

        @Override
        public void loadData() {
            EltaBex pySim = EltaBex.getApp();
            // Compatibility is read from the application object rather than from a preference key.
            d_fdsCompCB.setSelectedItem(pySim.getFDSCompability());
            // Loading the FDS location also runs version detection on it, which sets the version
            // label.
            d_fdsExe.load(pySim);
            d_svExe.load(pySim);
            d_autosaveFileOnRun.setSelected(PyroPrefs.getBoolean(PyroPrefs.AUTOSAVE_ON_RUN_FDS));
            boolean runSV = PyroPrefs.getBoolean(PyroPrefs.PREF_RUNSV);
            d_runSV.setSelected(runSV);
        }

        @Override
        public void saveData() {
            EltaBex pySim = EltaBex.getApp();
            pySim.setFDSCompability(d_fdsCompCB.getSelectedItem());
            // Each chooser's save also posts EVT_PREFS_CHANGED, so the FDS tab posts two such
            // events per save.
            d_fdsExe.save(pySim);
            d_svExe.save(pySim);
            setPref(PyroPrefs.AUTOSAVE_ON_RUN_FDS, d_autosaveFileOnRun.isSelected());
            setPref(PyroPrefs.PREF_RUNSV, d_runSV.isSelected());
        }
    }

    /**
     * 3D Results preferences.
     */
    private static class ResultsPanel extends PrefsPanel {

        private static final long serialVersionUID = 3807312583474227091L;
        private final guiCheckBox d_showInCad; // = displayGE1
        private final guiCheckBox d_showMesh; // = meshBounds
        private final guiCheckBox d_writePyroGeom; // = writePyroGeom
        private final guiCheckBox d_writeGE1; // = writeGE1
        private final guiCheckBox d_writeIni; // = writeSMVIni
        private final guiCheckBox d_writeViews; // = writeViews

        public ResultsPanel() {
            super(new GridBagLayout());

            TitleSeparator initTitle = new TitleSeparator(Intl.intl("Initialization"));
            d_showInCad = new guiCheckBox(Intl.intl("Show GE1 file by default"));
            d_showInCad.setToolTipText(Intl.intl("Shows the GE1 file immediately when Smokeview is launched"));
            d_showMesh = new guiCheckBox(Intl.intl("Include mesh boundaries in CAD files"));
            d_showMesh.setToolTipText(Intl.intl("Whether to include the mesh boundaries in exported CAD files (GE1, PyroGeom)"));

            d_writePyroGeom = new guiCheckBox(Intl.intl("Output PyroGeom file"));
            d_writePyroGeom.setToolTipText("<html>" + Intl.intl("Outputs a CAD data file for the EltaBex 3D Results"));
            d_writeGE1 = new guiCheckBox(Intl.intl("Output GE1 file"));
            d_writeGE1.setToolTipText("<html>" + Intl.intl("Outputs a CAD data file for Smokeview (also viewable in the EltaBex 3D Results)."));
            d_writeIni = new guiCheckBox(Intl.intl("Output INI file"));
            d_writeIni.setToolTipText("<html>" + Intl.intl("Writes the Smokeview INI file (NOTE: view information is only<br>included if the Views file is turned off)."));
            d_writeViews = new guiCheckBox(Intl.intl("Output Views file"));
            d_writeViews.setToolTipText(Intl.intl("Writes the Views file for EltaBex 3D Results, containing view information."));

            // The show-GE1 box is tied to the write-GE1 box through guiUtil.link.
            guiUtil.link(d_writeGE1, new Component[]{d_showInCad});

            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addFilledRow(initTitle);
            // The mesh-boundary option sits under the Initialization title and applies to both CAD
            // outputs, as its tooltip says.
            gbh.addIdentRow(d_showMesh);

            gbh.addFilledRow(new TitleSeparator(Intl.intl("EltaBex 3D Results Files")));
            gbh.indent();
            gbh.addRow(d_writeViews);
            gbh.addRow(d_writePyroGeom);
            gbh.unindent();

            gbh.addFilledRow(new TitleSeparator(Intl.intl("Smokeview Files")));
            gbh.indent();
            gbh.addRow(d_writeIni);
            gbh.addRow(d_writeGE1);
            // The show-GE1 option is indented under the GE1 output it depends on.
            gbh.addIdentRow(d_showInCad);
            gbh.unindent();

            gbh.finalizeRows();
        }

        @Override
        public void loadData() {
            // Each checkbox maps one-to-one to a RESULTS_* key, and saveData writes back the same
            // six keys.
            d_showInCad.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_DISPLAYGE1));
            d_showMesh.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_MESHBOUNDS));
            d_writePyroGeom.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEPYROGEOM));
            d_writeGE1.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEGE1));
            d_writeIni.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITESMVINI));
            d_writeViews.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEVIEWS));
        }

        @Override
        public void saveData() {
            setPref(PyroPrefs.RESULTS_DISPLAYGE1, d_showInCad.isSelected());
            setPref(PyroPrefs.RESULTS_MESHBOUNDS, d_showMesh.isSelected());
            setPref(PyroPrefs.RESULTS_WRITEPYROGEOM, d_writePyroGeom.isSelected());
            setPref(PyroPrefs.RESULTS_WRITEGE1, d_writeGE1.isSelected());
            setPref(PyroPrefs.RESULTS_WRITESMVINI, d_writeIni.isSelected());
            setPref(PyroPrefs.RESULTS_WRITEVIEWS, d_writeViews.isSelected());
        }
    }

    /**
     * Represents a file chooser for an FDS executable.
     */
    private static class ExeFileChooserPanel {

        // BROWSING ICONS
        private static final Icon OPEN_ICON = PyroGuiUtil.loadTeciIcon("Open16.gif");
        /**
         * Panel whose wait cursor is shown while version detection runs.
         */
        private final guiPanel d_parent;
        /**
         * Key passed to PyroPrefs.getFDSLoc and setFDSLoc for this executable's location.
         */
        private final String d_preferenceKey;
        private final guiLabel d_label;
        /**
         * Read-only field whose text is the location that save stores; only load and getFile
         * change it.
         */
        private final guiTextField d_locationTF;
        private final JButton d_locationBtn;
        /**
         * Null unless version detection was requested; detectFDSVersion checks for this.
         */
        private final guiLabel d_versionLbl;

        public ExeFileChooserPanel(guiPanel parent, String locKey, String desc) {
            // Delegates with version detection turned off.
            this(parent, locKey, desc, false);
        }

        /**
         * Constructs the ExeFileChooserPanel to hold the location of an executable
         * 
         * @param parent the GUI parent.
         * @param locKey key representing the location.
         * @param desc text description of the executable.
         * @param detectFDSComp if true, then FDS version compatibility of the FDS executable will be included (when the
         * method is capable of making a valid guess)
         */
        public ExeFileChooserPanel(final guiPanel parent, String locKey, String desc, final boolean detectFDSComp) {
            d_parent = parent;
            d_preferenceKey = locKey;
            d_label = new guiLabel(desc);
            d_locationTF = new guiTextField();
            // Not editable, so a path can only come from the stored preference or from the file
            // dialog.
            d_locationTF.setEditable(false);
            d_locationTF.setColumns(35);
            d_locationBtn = new JButton(OPEN_ICON);
            // Detection runs after the dialog even if the user cancels, in which case it rechecks
            // the unchanged path.
            d_locationBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    getFile(parent);
                    if (detectFDSComp) {
                        detectFDSVersion(d_locationTF.getText());
                    }
                }
            });
            if (detectFDSComp) {
                // Need to include the FDS Version for FDS
                d_versionLbl = new guiLabel(Version.FDS_DESIGN.toString());
                Dimension prototype = d_versionLbl.getPreferredSize();
                // Widens the preferred width by a tenth, for example 50 pixels becomes 55, with
                // the height left unchanged.
                d_versionLbl.setPreferredSize(new Dimension(prototype.width * 11 / 10, prototype.height));
                d_versionLbl.setToolTipText(d_versionLbl.getText());
                d_versionLbl.setText("");
            } else {
                d_versionLbl = null;
            }
        }

        /**
         * Detects the FDS version of the input string and adjusts the FDS Version label to represent this.
         * 
         * @param fdsExeLoc the location of the FDS exe.
         */
        private void detectFDSVersion(String fdsExeLoc) {
            // Does nothing for choosers created without a version label.
            if (d_versionLbl != null) {
                d_parent.beginWaitCursor();
                // When no location is stored, load passes "", so the detection receives a File
                // with an empty path.
                File file = new File(fdsExeLoc);
                try {
                    FDSVersion version = FDSVersion.detectCompability(file, 1000);
                    // On success the label and its tooltip both show the detected version.
                    d_versionLbl.setText(version.toString());
                    d_versionLbl.setToolTipText(d_versionLbl.getText());
                } catch (IOException e) {
                    // On IOException the label shows a placeholder and the tooltip shows the
                    // exception's simple class name, ": ", and its localized message.
                    d_versionLbl.setText(Intl.intl("Version: ?"));
                    d_versionLbl.setToolTipText(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage());
                }
                // Reached after either branch above, so the wait cursor is cleared after both
                // success and IOException.
                d_parent.endWaitCursor();
            }
        }

        public void addToPanel(GridBagHelper gb) {
            // One grid row holding the label, the path field with weight 1.0, the browse button
            // and the version label; for Smokeview that last slot is null.
            gb.addIdentRow(d_label, d_locationTF, 1.0, d_locationBtn, d_versionLbl);
        }

        /**
         * Loads the preferences for the executable location.
         * 
         * @param app the EltaBex instance.
         */
        public void load(EltaBex app) {
            // A null location is normalized to "", so the text field and detectFDSVersion always
            // receive a string.
            String loc = PyroPrefs.getFDSLoc(d_preferenceKey, true);
            if (loc == null) {
                loc = "";
            }
            d_locationTF.setText(loc);
            // Detection also runs on load, so the label matches the stored FDS path when the
            // dialog opens.
            detectFDSVersion(loc);
        }

        /**
         * Saves the preferences for the executable location.
         * 
         * @param app the EltaBex instance.
         */
        public void save(EltaBex app) {
            // The field text is stored as is, including "" when no executable was chosen.
            String loc = d_locationTF.getText();
            PyroPrefs.setFDSLoc(d_preferenceKey, loc);
            // Posts EVT_PREFS_CHANGED after each location is stored; within the dialog's saveData
            // this happens while mediator updates are paused.
            EltaBex.getApp().getMediator().changedEvt(PyroMod.EVT_PREFS_CHANGED);
        }

        // Show the open file dialog, starting from the current location
        public void getFile(guiPanel parent) {
            // The dialog opens at the current path and filters on the "exe" extension.
            File chosenFile = EltaBex.getFilenames().getOpenFile(parent, new File(d_locationTF.getText()), "exe", Intl.intl("Executable Files"));
            // A null result means the user cancelled, so the previous path is kept.
            if (chosenFile == null) return;
            // Stores the absolute path, so relative selections are expanded before they are saved.
            d_locationTF.setText(chosenFile.getAbsolutePath());
        }
    }
}
