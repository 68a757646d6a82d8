package eltabex.gui.actions;

import java.awt.event.ActionEvent;

import eltabex.Intl;

import thunderheadeng.gui.guiAction;

/**
 * File > Export > Floors File: named only (its feature lies outside this program), so it stays disabled.
 */
public class ExportPyroFloorsAction extends guiAction {

    private static final long serialVersionUID = 1L;

    public ExportPyroFloorsAction() {
        super(Intl.intl("Floors File") + "...");
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
    }
}
