// Stand-in for the maker's thunderheadeng.license3 class ActivationDlg: the activation dialog; it takes a key or a
// licence server, but the stand-in licence service accepts none.
package thunderheadeng.license3;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

public class ActivationDlg extends guiDialog {
    private static final long serialVersionUID = 1L;

    public ActivationDlg(Frame owner, LicenseManager lm, String product, Icon logo, TeciProps prefs,
                         TypedProp<String> dirProp, TypedProp<String> serverProp, Color headerColor) {
        super(owner, product + " - License Activation", CANCEL);
        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setBackground(headerColor);
        header.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        if (logo != null)
            header.add(new JLabel(logo), BorderLayout.WEST);
        header.add(new JLabel("<html><b>" + product + " is not licensed on this computer.</b><br>"
                              + lm.getDescription()), BorderLayout.CENTER);
        guiTextField key = new guiTextField();
        key.setColumns(30);
        guiTextField server = new guiTextField();
        server.setText(prefs.getString(serverProp));
        guiPanel form = new guiPanel();
        GridBagHelper gb = new GridBagHelper(form);
        gb.addRow("Activation key:", key, 1.0);
        gb.addRow("License server:", server, 1.0);
        gb.finalizeRows();
        getDialogPane().add(header, BorderLayout.NORTH);
        getDialogPane().add(form, BorderLayout.CENTER);
        form.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));

        JButton activate = new JButton("Activate");
        activate.addActionListener(e -> {
            prefs.set(serverProp, server.getText().trim());
            boolean ok = lm.startFromPrefs(prefs, dirProp, serverProp);
            JOptionPane.showMessageDialog(this, ok ? "Activated." : "The activation was refused: no key is accepted by "
                                          + "this licence service.", getTitle(),
                                          ok ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
            if (ok)
                dispose();
        });
        JButton close = getButton(CANCEL);
        close.setText("Close");
        setButtons(activate, close);
        getRootPane().setDefaultButton(activate);
    }
}
