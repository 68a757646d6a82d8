// Stand-in for the maker's thunderheadeng.gui class ValueField: a text field holding a typed value (made by
// ValueFields) that parses, range-checks and reformats what the user types.
package thunderheadeng.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ValueField<T> extends guiTextField implements guiDialog.Validating {
    private static final long serialVersionUID = 1L;

    /** How a field's value is read from and written to text. */
    interface Codec<T> {
        T parse(String text);   // throws NumberFormatException

        String format(T value);

        T fromDouble(double value);
    }

    private final Codec<T> d_codec;
    private final Predicate<T> d_valid;
    private final String d_rangeDesc;
    private T d_value;

    ValueField(T value, Codec<T> codec, Predicate<T> valid, String rangeDesc) {
        d_codec = codec;
        d_valid = valid;
        d_rangeDesc = rangeDesc;
        setColumns(8);
        if (value != null)
            setValue(value);
        addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) { validateData(false, true); }
        });
    }

    /** @return the value typed, or the last valid value while the text is invalid. */
    public T getValue() {
        try {
            T v = d_codec.parse(getText().trim());
            if (d_valid.test(v))
                return v;
        } catch (NumberFormatException e) {
            // keep the last valid value
        }
        return d_value;
    }

    public void setValue(T value) {
        d_value = value;
        setText(value == null ? "" : d_codec.format(value));
    }

    /** Sets a number in the field's own unit (the unit of its first value). */
    public void setValue(double value) { setValue(d_codec.fromDouble(value)); }

    public boolean validateData(boolean showWarn, boolean allowModify) {
        String text = getText().trim();
        T v;
        try {
            v = d_codec.parse(text);
        } catch (NumberFormatException e) {
            return fail(showWarn, "\"" + text + "\" is not a valid number.");
        }
        if (!d_valid.test(v))
            return fail(showWarn, "The value must be " + d_rangeDesc + ".");
        d_value = v;
        if (allowModify)
            setText(d_codec.format(v));
        return true;
    }

    private boolean fail(boolean showWarn, String msg) {
        if (showWarn) {
            JOptionPane.showMessageDialog(this, msg, "Invalid Value", JOptionPane.WARNING_MESSAGE);
            SwingUtilities.invokeLater(() -> {
                requestFocusInWindow();
                selectAll();
            });
        }
        return false;
    }
}
