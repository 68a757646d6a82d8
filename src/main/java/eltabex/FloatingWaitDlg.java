package eltabex;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

// FloatingWaitDlg
// shown while the licence manager waits in the queue for a floating licence;
// closes when the wait is over or the user cancels it
public class FloatingWaitDlg extends JDialog {
   private static final long serialVersionUID = -2231735907135216734L;

   private final Timer d_poll;

   public FloatingWaitDlg (JFrame owner, EltaBexLM lm) {
      super (owner, Intl.intl ("Waiting for License"), true);
      JPanel pane = new JPanel (new BorderLayout (0, 12));
      pane.setBorder (BorderFactory.createEmptyBorder (12, 12, 12, 12));
      pane.add (new JLabel (Intl.intl ("All floating licenses are in use. Waiting for a license") + " ("
                            + lm.getLicenseLocation() + ")..."), BorderLayout.CENTER);
      JButton cancel = new JButton (Intl.intl ("Cancel"));
      cancel.addActionListener (e -> dispose());
      JPanel buttons = new JPanel();
      buttons.add (cancel);
      pane.add (buttons, BorderLayout.SOUTH);
      setContentPane (pane);
      pack();
      setLocationRelativeTo (owner);
      d_poll = new Timer (1000, e -> {
         if (! lm.inQueue())
            dispose();
      });
   }

   public void doModal() {
      d_poll.start();
      setVisible (true); // blocks until disposed
      d_poll.stop();
   }
}
