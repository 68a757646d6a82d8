// Stand-in for the maker's thunderheadeng.gui class guiUtil: helpers for mnemonics, the framework's icons, value
// combo boxes, preference loading, error reports and linked controls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.FlowLayout;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypedProp;

public final class guiUtil {
    private guiUtil() {
    }

    static String stripMnemonic(String s) {
        if (s == null)
            return null;
        int i = s.indexOf('&');
        return i < 0 || i == s.length() - 1 ? s : s.substring(0, i) + s.substring(i + 1);
    }

    static int mnemonic(String s) {
        int i = s == null ? -1 : s.indexOf('&');
        return i < 0 || i == s.length() - 1 ? 0 : Character.toUpperCase(s.charAt(i + 1));
    }

    /** @return the framework icon thunderheadeng/gui/graphics/name, or null if there is none. */
    public static ImageIcon loadTeciIcon(String name) {
        URL url = guiUtil.class.getResource("/thunderheadeng/gui/graphics/" + name);
        if (url == null) {
            System.err.println("Icon not found: thunderheadeng/gui/graphics/" + name);
            return null;
        }
        return new ImageIcon(url);
    }

    /** @param valueLabelPairs value, label, value, label...: the combo holds the values and shows their labels */
    @SuppressWarnings("unchecked")
    public static <T> guiComboBox<T> newCombo(Object... valueLabelPairs) {
        Object[] vals = new Object[valueLabelPairs.length / 2];
        for (int i = 0; i < vals.length; i++)
            vals[i] = valueLabelPairs[2 * i];
        guiComboBox<T> cb = new guiComboBox<>((T[]) vals);
        cb.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> l, Object v, int ix, boolean sel, boolean foc) {
                for (int i = 0; i < vals.length; i++)
                    if (vals[i].equals(v))
                        v = valueLabelPairs[2 * i + 1];
                return super.getListCellRendererComponent(l, v, ix, sel, foc);
            }
        });
        return cb;
    }

    /** Shows the value of prop in cb; with onlyIfDefined, only when props holds the key. */
    public static void loadPref(IPropertySet props, boolean onlyIfDefined, guiCheckBox cb, TypedProp<Boolean> prop) {
        if (!onlyIfDefined || props.isDefined(prop))
            cb.setSelected(Boolean.TRUE.equals(props.get(prop)));
    }

    public static <T> void loadPref(IPropertySet props, boolean onlyIfDefined, guiComboBox<T> cb, TypedProp<T> prop) {
        if (!onlyIfDefined || props.isDefined(prop))
            cb.setSelectedItem(props.get(prop));
    }

    /** @return buttons that load the default and the compatibility render settings into the panel. */
    public static Component getRenderPrefsBtns(Supplier<IPropertySet> defaults, Supplier<IPropertySet> compat,
                                               Consumer<IPropertySet> load) {
        guiPanel p = new guiPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
        JButton def = new JButton("Restore Defaults");
        def.addActionListener(e -> load.accept(defaults.get()));
        JButton comp = new JButton("Compatibility Settings");
        comp.addActionListener(e -> load.accept(compat.get()));
        p.add(def);
        p.add(comp);
        return p;
    }

    public static void showError(Component parent, String title, String msg, Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        t.printStackTrace();
        JTextArea ta = new JTextArea(sw.toString(), 10, 60);
        ta.setEditable(false);
        JOptionPane.showMessageDialog(parent, new Object[] {msg, new JScrollPane(ta)}, title, JOptionPane.ERROR_MESSAGE);
    }

    public static void link(AbstractButton btn, Component[] comps) { LinkStatus.link(btn, comps); }
}
