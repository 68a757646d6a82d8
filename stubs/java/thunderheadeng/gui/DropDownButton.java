// Stand-in for the maker's thunderheadeng.gui class DropDownButton: a tool bar button that runs its selected action;
// its arrow part opens a menu of all its actions, and choosing one selects and runs it.
package thunderheadeng.gui;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class DropDownButton extends JButton {
    private static final long serialVersionUID = 1L;
    private static final int ARROW_W = 11;
    private final Action[] d_actions;

    public DropDownButton(Action... actions) {
        d_actions = actions;
        setSelectedAction(actions[0]);
        addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                if (isEnabled() && e.getX() >= getWidth() - ARROW_W) {
                    getModel().setArmed(false);
                    getModel().setPressed(false);
                    showMenu();
                }
            }
        });
    }

    @Override
    protected void fireActionPerformed(java.awt.event.ActionEvent e) {
        if (getMousePosition() == null || getMousePosition().x < getWidth() - ARROW_W)
            super.fireActionPerformed(e);
    }

    private void showMenu() {
        JPopupMenu menu = new JPopupMenu();
        for (Action a : d_actions) {
            JMenuItem item = new JMenuItem(a);
            item.addActionListener(e -> setSelectedAction(a));
            menu.add(item);
        }
        menu.show(this, 0, getHeight());
    }

    public void setSelectedAction(Action a) {
        boolean hide = getHideActionText();
        setAction(a);
        setHideActionText(hide);
    }

    @Override
    public Insets getInsets() { return getInsets(new Insets(0, 0, 0, 0)); }

    @Override
    public Insets getInsets(Insets in) {
        Insets i = super.getInsets(in);
        i.right += ARROW_W;
        return i;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int x = getWidth() - ARROW_W + 2, y = getHeight() / 2 - 1;
        g.setColor(isEnabled() ? getForeground() : getBackground().darker());
        g.fillPolygon(new int[] {x, x + 6, x + 3}, new int[] {y, y, y + 3}, 3);
    }
}
