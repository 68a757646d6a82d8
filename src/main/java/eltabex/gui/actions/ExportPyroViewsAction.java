package eltabex.gui.actions;

import java.awt.event.ActionEvent;

import eltabex.Intl;

import thunderheadeng.gui.guiAction;

/**
 * File > Export > Views File: named only (its feature lies outside this program), so it stays disabled.
 */
public class ExportPyroViewsAction extends guiAction {

    private static final long serialVersionUID = 1L;

    public ExportPyroViewsAction() {
        super(Intl.intl("Views File") + "...");
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
    }
}
