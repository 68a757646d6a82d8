package eltabex.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import eltabex.TestApp;
import eltabex.EltaBex;
import eltabex.FDSVersion;
import eltabex.PyroPrefs;
import eltabex.io.fds.FDSRenderProps;
import eltabex.unitsystem.EnglishUS;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;

/** Issue 6: the preferences dialog persists its values; its rules and the unit switch. */
class PreferencesTest {

    static EltaBex app;

    @BeforeAll
    static void startApp() throws Exception {
        app = TestApp.build();
    }

    static <T extends Component> List<T> find(Container c, Class<T> type, List<T> into) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) into.add(type.cast(k));
            if (k instanceof Container) find((Container) k, type, into);
        }
        return into;
    }

    static AbstractButton box(Container c, String text) {
        return find(c, AbstractButton.class, new ArrayList<>()).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    static PreferencesDialog dialog() {
        return new PreferencesDialog(app.get3DView()::getDefaultPrefs, app.get3DView()::getCompatibilityPrefs, PreferencesDialog.Tabs.ELTABEX);
    }

    static String saved(Properties p, TypedProp<?> prop) {
        return p.getProperty(prop.key.toString());
    }

    @Test
    void valuesOfEachTabPersist() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            PreferencesDialog dlg = dialog();
            box(dlg, "Format FDS file for easy reading").setSelected(false);           // EltaBex tab
            box(dlg, "Create Backup on Open").setSelected(false);
            find(dlg, JComboBox.class, new ArrayList<>()).stream().filter(JComboBox::isEditable).findFirst().orElseThrow()
                    .setSelectedItem("16");                                             // Record View tab
            box(dlg, "Auto-save EltaBex model before running FDS").setSelected(true);  // FDS tab
            box(dlg, "Output GE1 file").setSelected(true);                              // Results tab
            box(dlg, "Hardware accelerated vertex buffers").setSelected(true);          // Rendering tab
            dlg.saveData();
            app.savePreferences();
            dlg.dispose();
        });
        Properties p = new Properties();
        try (FileReader r = new FileReader(System.getProperty("eltabex.prefs"))) {
            p.load(r);
        }
        assertEquals(PyroPrefs.FDSFORMAT_SCIENTIFIC, Integer.parseInt(saved(p, PyroPrefs.FDSFormatProp)));
        assertEquals("false", saved(p, PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN));
        assertEquals(16f, Float.parseFloat(saved(p, PyroPrefs.RECORD_VIEW_FONTSIZE)));
        assertEquals("true", saved(p, PyroPrefs.AUTOSAVE_ON_RUN_FDS));
        assertEquals("true", saved(p, PyroPrefs.RESULTS_WRITEGE1));
        assertEquals("true", saved(p, PyroPrefs.PREF_USEVERTEXBUFFERS));
        SwingUtilities.invokeAndWait(() -> {
            PreferencesDialog dlg = dialog();
            assertFalse(box(dlg, "Create Backup on Open").isSelected());
            assertTrue(box(dlg, "Output GE1 file").isSelected());
            dlg.dispose();
        });
    }

    @Test
    void fontSizeMustBeANumberAboveZero() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            PreferencesDialog dlg = dialog();
            guiComboBox<?> cb = (guiComboBox<?>) find(dlg, JComboBox.class, new ArrayList<>()).stream().filter(JComboBox::isEditable)
                    .findFirst().orElseThrow();
            for (String bad : new String[] { "abc", "0", "" }) {
                cb.setSelectedItem(bad);
                assertFalse(cb.validateData(false, false), bad);
            }
            cb.setSelectedItem("14");
            assertTrue(cb.validateData(false, false));
            dlg.dispose();
        });
    }

    @Test
    void formatterFromProps() throws Exception {
        var m = EltaBex.class.getDeclaredMethod("getFormatterFromProps");
        m.setAccessible(true);
        PyroPrefs.set(PyroPrefs.FDSFormatProp, PyroPrefs.FDSFORMAT_GENERAL, false);
        PyroPrefs.set(PyroPrefs.FDSFormatGenPrecision, 4, false);
        assertEquals(4, ((FDSRenderProps.GeneralFormatter) m.invoke(null)).precision);
        PyroPrefs.set(PyroPrefs.FDSFormatProp, PyroPrefs.FDSFORMAT_ALIGNED, false);
        assertInstanceOf(FDSRenderProps.AlignedFormatter.class, m.invoke(null));
        PyroPrefs.set(PyroPrefs.FDSFormatAlignedWidth, 2, false); // too narrow for its decimals
        assertInstanceOf(FDSRenderProps.ScientificFormatter.class, m.invoke(null));
        PyroPrefs.set(PyroPrefs.FDSFormatProp, PyroPrefs.FDSFORMAT_SCIENTIFIC, false);
        assertInstanceOf(FDSRenderProps.ScientificFormatter.class, m.invoke(null));
    }

    @Test
    void fdsVersionDetection() throws Exception {
        assertEquals(new FDSVersion(6, 7, 1), FDSVersion.detectCompability(new File(PyroPrefs.getFDSLocation()), 5000));
        assertThrows(IOException.class, () -> FDSVersion.detectCompability(new File(PyroPrefs.getSmokeviewLocation()), 5000));
    }

    @Test
    void valueFieldFollowsTheUnitSystem() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            ValueField<UnitDouble> fld = ValueFields.udFld(new UnitDouble(1.0, SI.METER), UnitSystem.getSource(UnitSystem.LENGTH));
            app.setUnitSystem(EnglishUS.getInstance());
            fld.setValue(new UnitDouble(1.0, SI.METER));
            assertTrue(fld.getText().startsWith("3.28"), fld.getText());
            assertEquals(1.0, fld.getValue().getValue(SI.METER), 1e-6);
            app.setUnitSystem(SIUS.getInstance());
            fld.setValue(new UnitDouble(1.0, SI.METER));
            assertTrue(fld.getText().startsWith("1"), fld.getText());
        });
    }
}
