package eltabex.gui.geom;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.TransformTask;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IntVR;

/**
 * Base of the dialogs that transform the selected objects: the objects are either moved or copied N times;
 * OK runs the dialog's transform task through the model's task manager.
 */
public abstract class TransformDialog extends guiDialog
{
    private static final long serialVersionUID = 2817309462850217363L;

    private final PyroMod d_mediator;
    private final List<IPyroObject> d_objs;
    private final boolean d_allowCopies;
    private final boolean d_allowCenter;
    private final guiRadioButton d_move = new guiRadioButton(Intl.intl("Move objects"), true);
    private final guiRadioButton d_copy = new guiRadioButton(Intl.intl("Make copies"));
    private final ValueField<Integer> d_numCopies = ValueFields.intFld(IntVR.above(1, true));
    private JButton d_centerButton;

    /** allowCopies: the mode panel offers copies; allowCenter: the base point can be set to the objects' centre. */
    public TransformDialog(String title, PyroMod mediator, Collection<? extends IPyroObject> objs,
                           boolean allowCopies, boolean allowCenter)
    {
        super(Application.getApp().getActiveFrame(), title, OK | CANCEL);
        d_mediator = mediator;
        // The list is copied, so later changes to the caller's collection do not alter which
        // objects the centre button and the task act on.
        d_objs = new ArrayList<>(objs);
        d_allowCopies = allowCopies;
        d_allowCenter = allowCenter;
        ButtonGroup group = new ButtonGroup();
        group.add(d_move);
        group.add(d_copy);
        // One shared listener on both buttons keeps the count field enabled only while copies are
        // chosen.
        ActionListener l = e -> d_numCopies.setEnabled(d_copy.isSelected());
        d_move.addActionListener(l);
        d_copy.addActionListener(l);
        // Moving is selected at start, so the count begins at 1 and stays disabled until copies
        // are picked.
        d_numCopies.setValue(1);
        d_numCopies.setEnabled(false);
        d_numCopies.setColumns(6);
    }

    /** @return the panel choosing between moving the objects and making copies of them */
    protected guiPanel getModePanel()
    {
        guiPanel p = new guiPanel();
        GridBagHelper gb = new GridBagHelper(p);
        gb.addFilledRow(new TitleSeparator(Intl.intl("Mode")));
        gb.addIdentRow(d_move, 0);
        if (d_allowCopies)
        {
            gb.addIdentRow(d_copy, 0);
            gb.indent();
            gb.addIdentRow(new guiLabel(Intl.intl("Number of copies:")), d_numCopies);
            gb.unindent();
        }
        gb.finalizeRows();
        return p;
    }

    /** @return 0 to move the objects, else the number of copies to make */
    protected int getNumCopies()
    {
        // The count field is ignored while moving, even if it holds a value from an earlier
        // choice.
        return d_copy.isSelected() ? d_numCopies.getValue() : 0;
    }

    /** @return the button setting the base point to the centre of the objects' bounds (one per dialog) */
    protected JButton getCenterForBaseButton()
    {
        if (d_centerButton == null)
        {
            d_centerButton = new JButton(Intl.intl("Use Center"));
            d_centerButton.setEnabled(d_allowCenter);
            d_centerButton.addActionListener(e -> {
                AABox box = new AABox();
                for (IPyroObject o : d_objs)
                {
                    AABox b = o.getBounds();
                    // Objects without bounds are skipped; if none has bounds, the box stays empty
                    // and the base point is left unchanged.
                    if (b != null) box = box.union(b);
                }
                if (!box.isEmpty())
                {
                    javax.vecmath.Point3d c = box.getCenter();
                    setBase(new UnitPoint3D(c.x, c.y, c.z, Geometry.LU));
                }
            });
        }
        return d_centerButton;
    }

    /** @return the most restricted rotation freedom of the objects */
    protected IDOF getDOF()
    {
        // Each object can only narrow the freedom, so an empty selection keeps FREE.
        IDOF dof = IDOF.FREE;
        for (IPyroObject o : d_objs)
            dof = dof.and(o.getDOF());
        return dof;
    }

    protected PyroMod getMediator()
    {
        return d_mediator;
    }

    /** Lays the dialog out once its panels are in place. */
    protected void init()
    {
        pack();
    }

    /** Shows the dialog; OK runs the transform as one undoable step. */
    public int doModal()
    {
        int res = super.doModal();
        // Only a result of 1 (OK) runs the task; cancelling or closing the dialog leaves the model
        // untouched.
        if (res == 1)
            d_mediator.getTaskManager().exec(taskTransform(d_objs), getTaskDesc(), 1);
        return res;
    }

    protected abstract String getTaskDesc();

    protected abstract void setBase(UnitPoint3D base);

    protected abstract TransformTask taskTransform(Collection<? extends IPyroObject> objs);
}
