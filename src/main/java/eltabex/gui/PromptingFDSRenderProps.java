package eltabex.gui;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.io.fds.FDSRenderProps;

/**
 * Render properties that ask the user, once per kind of field, whether a field the chosen FDS version cannot take
 * should be written anyway.
 */
public class PromptingFDSRenderProps extends FDSRenderProps {

    private final Map<String, Boolean> d_answers = new HashMap<>();

    public PromptingFDSRenderProps(PyroMod mod, FDSRenderProps props) {
        super(props);
    }

    @Override
    public boolean allowUnsupported(String what) {
        return d_answers.computeIfAbsent(what, w -> JOptionPane.showConfirmDialog(EltaBex.getApp().getMainFrame(),
                String.format(Intl.intl("The chosen FDS version does not support %s.\nWrite it anyway?"), w),
                Intl.intl("FDS Compatibility"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
    }
}
