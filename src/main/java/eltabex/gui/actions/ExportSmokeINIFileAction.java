package eltabex.gui.actions;

import java.awt.event.ActionEvent;

import eltabex.Intl;

import thunderheadeng.gui.guiAction;

/**
 * File > Export > Smokeview INI File: named only (its feature lies outside this program), so it stays disabled.
 */
public class ExportSmokeINIFileAction extends guiAction {

    private static final long serialVersionUID = 1L;

    public ExportSmokeINIFileAction() {
        super(Intl.intl("Smokeview INI File") + "...");
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
    }
}
