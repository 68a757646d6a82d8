/*
 * Works the preferences dialog and related menu items on a shared application. Checkboxes are
 * found by label text and the font size box as the first editable combo box; values are saved,
 * read back from the preferences file and reloaded into a new dialog. Validation, the formatter
 * chosen from the format preferences, version detection and the units menu are checked too.
 * Dialogs raised by actions go through answer, which either fills an input prompt or presses Use
 * Center in the Rotate dialog and reads the base x.
 */
package eltabex.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import eltabex.TestApp;
import eltabex.EltaBex;
import eltabex.FDSVersion;
import eltabex.PyroPrefs;
import eltabex.gui.actions.Actions;
import eltabex.io.ImportFDSFile;
import eltabex.io.fds.FDSRenderProps;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.TypedProp;

/** The preferences dialog persists its values; its rules and the unit switch. */
class PreferencesTest {

    static EltaBex app;

    @BeforeAll
    static void startApp() throws Exception {
        app = TestApp.build();
    }

    static AbstractButton box(Container c, String text) {
        // Any button type, checkboxes included, whose text equals the label anywhere in the
        // container; a missing label throws NoSuchElementException.
        return TestApp.find(c, AbstractButton.class, new ArrayList<>()).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    static PreferencesDialog dialog() {
        // The dialog is built without being shown; the method references give it the 3D view's
        // default and compatibility preferences.
        return new PreferencesDialog(app.get3DView()::getDefaultPrefs, app.get3DView()::getCompatibilityPrefs, PreferencesDialog.Tabs.ELTABEX);
    }

    static String saved(Properties p, TypedProp<?> prop) {
        // The raw saved text of a typed preference, looked up by its key.
        return p.getProperty(prop.key.toString());
    }

    @Test
    void valuesOfEachTabPersist() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            PreferencesDialog dlg = dialog();
            box(dlg, "Format FDS file for easy reading").setSelected(false);           // EltaBex tab
            box(dlg, "Create Backup on Open").setSelected(false);
            TestApp.find(dlg, JComboBox.class, new ArrayList<>()).stream().filter(JComboBox::isEditable).findFirst().orElseThrow()
                    .setSelectedItem("16");                                             // Record View tab
            box(dlg, "Auto-save EltaBex model before running FDS").setSelected(true);  // FDS tab
            box(dlg, "Output GE1 file").setSelected(true);                              // Results tab
            box(dlg, "Hardware accelerated vertex buffers").setSelected(true);          // Rendering tab
            // saveData puts the dialog's values into the preferences and savePreferences writes
            // them to the file named by eltabex.prefs, which is read back below.
            dlg.saveData();
            app.savePreferences();
            dlg.dispose();
        });
        Properties p = new Properties();
        try (FileReader r = new FileReader(System.getProperty("eltabex.prefs"))) {
            p.load(r);
        }
        // Unchecking the easy-reading format box stores the scientific format.
        assertEquals(PyroPrefs.FDSFORMAT_SCIENTIFIC, Integer.parseInt(saved(p, PyroPrefs.FDSFormatProp)));
        assertEquals("false", saved(p, PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN));
        assertEquals(16f, Float.parseFloat(saved(p, PyroPrefs.RECORD_VIEW_FONTSIZE)));
        assertEquals("true", saved(p, PyroPrefs.AUTOSAVE_ON_RUN_FDS));
        assertEquals("true", saved(p, PyroPrefs.RESULTS_WRITEGE1));
        assertEquals("true", saved(p, PyroPrefs.PREF_USEVERTEXBUFFERS));
        SwingUtilities.invokeAndWait(() -> {
            // A new dialog loads from the preferences, so it has to show the saved states.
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
            guiComboBox<?> cb = (guiComboBox<?>) TestApp.find(dlg, JComboBox.class, new ArrayList<>()).stream().filter(JComboBox::isEditable)
                    .findFirst().orElseThrow();
            // Non-numeric text, zero and empty text are each rejected, while 14 is accepted.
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
        // getFormatterFromProps is private and static, hence setAccessible and invoke with a null
        // target.
        var m = EltaBex.class.getDeclaredMethod("getFormatterFromProps");
        m.setAccessible(true);
        // The three current values are kept so finally can restore them.
        int format = PyroPrefs.getInt(PyroPrefs.FDSFormatProp), precision = PyroPrefs.getInt(PyroPrefs.FDSFormatGenPrecision),
            width = PyroPrefs.getInt(PyroPrefs.FDSFormatAlignedWidth);
        try {
            PyroPrefs.set(PyroPrefs.FDSFormatProp, PyroPrefs.FDSFORMAT_GENERAL, false);
            PyroPrefs.set(PyroPrefs.FDSFormatGenPrecision, 4, false);
            assertEquals(4, ((FDSRenderProps.GeneralFormatter) m.invoke(null)).precision);
            PyroPrefs.set(PyroPrefs.FDSFormatProp, PyroPrefs.FDSFORMAT_ALIGNED, false);
            assertInstanceOf(FDSRenderProps.AlignedFormatter.class, m.invoke(null));
            PyroPrefs.set(PyroPrefs.FDSFormatAlignedWidth, 2, false); // too narrow for its decimals
            // With a width of 2 the aligned choice falls back to the scientific formatter.
            assertInstanceOf(FDSRenderProps.ScientificFormatter.class, m.invoke(null));
            PyroPrefs.set(PyroPrefs.FDSFormatProp, PyroPrefs.FDSFORMAT_SCIENTIFIC, false);
            assertInstanceOf(FDSRenderProps.ScientificFormatter.class, m.invoke(null));
        } finally { // the other tests share the preferences
            PyroPrefs.set(PyroPrefs.FDSFormatProp, format, false);
            PyroPrefs.set(PyroPrefs.FDSFormatGenPrecision, precision, false);
            PyroPrefs.set(PyroPrefs.FDSFormatAlignedWidth, width, false);
        }
    }

    @Test
    void fdsVersionDetection() throws Exception {
        // Detection on the configured simulator location has to report 6.7.1; the other configured
        // program gives no version and throws IOException.
        assertEquals(new FDSVersion(6, 7, 1), FDSVersion.detectCompability(new File(PyroPrefs.getFDSLocation()), 5000));
        assertThrows(IOException.class, () -> FDSVersion.detectCompability(new File(PyroPrefs.getSmokeviewLocation()), 5000));
    }

    /** Answers the dialog the action opens; @return the prompt's message (given input), or the Rotate dialog's base x after "Use Center" */
    static String answer(Runnable action, String input) throws Exception {
        String[] shown = new String[1];
        TestApp.answering(d -> {
            // An option pane is an input prompt: its message is kept, input becomes the answer and
            // the dialog closes.
            if (d.getContentPane().getComponent(0) instanceof JOptionPane p) {
                shown[0] = p.getMessage().toString();
                p.setInputValue(input);
                d.dispose();
                return;
            }
            // Otherwise it is the Rotate dialog: Use Center fills the base from the selection, the
            // third ValueField holds base x, and Cancel closes it without rotating.
            TestApp.find(d, JButton.class, new ArrayList<>()).stream().filter(b -> b.getText().equals("Use Center")).findFirst()
                    .orElseThrow().doClick();
            shown[0] = TestApp.find(d, ValueField.class, new ArrayList<>()).get(2).getText(); // copies, angle, base x, y, z
            ((guiDialog) d).getButton(guiDialog.CANCEL).doClick();
        }, action);
        return shown[0];
    }

    @Test
    void unitsMenuSwitchesLengthFieldsAndSnapSize() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The selected hole spans x 1 to 2, so its centre, which the Rotate dialog's base x
            // shows, is x 1.5 m.
            assertTrue(app.getMediator().getTaskManager().exec(new ImportFDSFile(app, app.getMediator(), "u.fds",
                    "&HOLE ID='h', XB=1,2,0,1,0,1 /\n"), "Import", 2));
            app.getMediator().getSelectionModel().setSelected(app.getMediator().getObstructions().flatten());
            TestApp.find(app.getMainFrame().getContentPane(), JTabbedPane.class, new ArrayList<>()).get(0).setSelectedIndex(1); // 2D
        });
        try {
            SwingUtilities.invokeAndWait(() -> TestApp.menu(app, "View", "Units", "English").doClick());
            String x = answer(() -> Actions.getRotateAction().actionPerformed(null), null);
            // 1.5 m / 0.3048 = 4.921 ft, so the field begins with 4.92 and ends with the ft unit.
            assertTrue(x.startsWith("4.92") && x.endsWith(" ft"), x); // 1.5 m
            // Entering 2 while the units are feet sets the sketch grid to 2 × 0.3048 = 0.6096 m.
            String prompt = answer(TestApp.menu(app, "View", "Edit Snap Size...")::doClick, "2");
            assertTrue(prompt.contains("(ft)"), prompt);
            assertEquals(0.6096, app.get3DView().getSketchGridSpacing(), 1e-9);
        } finally {
            // SI is restored in finally so the other tests see metres.
            SwingUtilities.invokeAndWait(() -> TestApp.menu(app, "View", "Units", "SI").doClick());
        }
        // Back in SI, the same base shows as 1.5 m.
        assertEquals("1.5 m", answer(() -> Actions.getRotateAction().actionPerformed(null), null));
    }
}
