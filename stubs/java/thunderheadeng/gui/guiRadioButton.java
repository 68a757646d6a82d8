// Stand-in for the maker's thunderheadeng.gui class guiRadioButton: a JRadioButton.
package thunderheadeng.gui;

import javax.swing.JRadioButton;

public class guiRadioButton extends JRadioButton {
    private static final long serialVersionUID = 1L;

    public guiRadioButton(String text) { super(text); }

    public guiRadioButton(String text, boolean selected) { super(text, selected); }
}
