/*
 * Builds a dialog that collects a base point and three per-axis scale factors, then turns them
 * into a ScaleTask for the chosen objects. The base point coordinates are plain doubles held in
 * the application's length unit, which is captured once at construction. setBase converts incoming
 * points into that unit, and getBasePoint attaches the same unit to the entered numbers.
 * taskTransform combines the base point, the scale vector and the copy count from the inherited
 * mode controls. A custom focus policy makes Tab run from the Y and Z base fields through the
 * center button to OK.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;

import javax.swing.JButton;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.ScaleTask;
import eltabex.domain.tasks.TransformTask;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;

/**
 * A dialog specifying the parameters to scale selected objects.
 */
public class ScaleDialog extends TransformDialog
{
    private static final long serialVersionUID = 1518400242791892604L;

    /** The X coordinate of the base of scale. */
    private final ValueField<Double> d_bx;
    /** The Y coordinate of the base of scale. */
    private final ValueField<Double> d_by;
    /** The Z coordinate of the base of scale. */
    private final ValueField<Double> d_bz;
    /** Used solely for tab navigation linkage. */
    private final JButton d_centerButton;
    /** Scale factor for X axis */
    private final ValueField<Double> d_sx;
    /** Scale factor for Y axis */
    private final ValueField<Double> d_sy;
    /** Scale factor for Z axis */
    private final ValueField<Double> d_sz;
    /**
     * The superclass's OK button; in this class it is read only by the focus policy, as the Tab
     * target after the center button.
     */
    private JButton d_okButton;
    /** Length unit */
    private final Unit d_lu;

    /**
     * Constructs a scale dialog for the given collection of objects.
     * @param mediator the mediator for the parent application (never null)
     * @param objs the collection of objects being scaled (never null)
     */
    public ScaleDialog(PyroMod mediator, Collection<? extends IPyroObject> objs)
    {
        super(Intl.intl("Scale Objects"), mediator, objs, true, true);
        
        // The unit is read once and d_lu is final, so the base fields keep this unit for the
        // dialog's lifetime even if the application's unit system changes while the dialog is
        // open.
        UnitSystem currentUS = EltaBex.getApp().getUnitSystem();
        d_lu = currentUS.getLengthUnit();

        // Base point fields are unitless doubles that start at the origin; their meaning comes
        // entirely from d_lu.
        d_bx = ValueFields.doubleFld(0.0);
        d_by = ValueFields.doubleFld(0.0);
        d_bz = ValueFields.doubleFld(0.0);
        // This reference to the superclass's center button is the one the focus policy links
        // between the Z field and OK.
        d_centerButton = getCenterForBaseButton();
        d_okButton = super.getButton(OK);

        // One range object is shared by all three scale fields, so they enforce the same lower
        // limit above zero.
        final DoubleVR scaleRange = DoubleVR.above(0.0, false);
        // Every axis defaults to a factor of 1.0.
        d_sx = ValueFields.doubleFld(1.0, scaleRange);
        d_sy = ValueFields.doubleFld(1.0, scaleRange);
        d_sz = ValueFields.doubleFld(1.0, scaleRange);

        final int numCols = 6;
        d_bx.setColumns(numCols);
        d_by.setColumns(numCols);
        d_bz.setColumns(numCols);
        d_sx.setColumns(numCols);
        d_sy.setColumns(numCols);
        d_sz.setColumns(numCols);

        guiLabel bxLab = new guiLabel("X:");
        guiLabel byLab = new guiLabel("Y:");
        guiLabel bzLab = new guiLabel("Z:");
        guiLabel sxLab = new guiLabel("X:");
        guiLabel syLab = new guiLabel("Y:");
        guiLabel szLab = new guiLabel("Z:");
        
        // The title shows the length unit in parentheses, because the base fields themselves carry
        // no unit.
        TitleSeparator bTS = new TitleSeparator(
            Intl.intl("Base Point") + " (" + d_lu + ")");
        TitleSeparator sTS = new TitleSeparator(Intl.intl("Scale"));

        guiPanel basePanel = new guiPanel(new GridBagLayout());

        // The base panel has a title row, then one row per coordinate: X on row 1, Y on row 2 with
        // the center button in column 2, and Z on row 3.
        int row = 0;
        GridBagUtil.add
            (basePanel, bTS, 0, row, 6, 1, 0, 0, 6, 0,
             GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        row++;
        
        // X
        GridBagUtil.add
            (basePanel, bxLab, 0, row, 1, 1, 0, 12, 6, 6,
             GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add
            (basePanel, d_bx, 1, row, 1, 1, 0, 0, 6, 6,
             GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        row++;

        // Y
        GridBagUtil.add
            (basePanel, byLab, 0, row, 1, 1, 0, 12, 6, 6,
             GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add
            (basePanel, d_by, 1, row, 1, 1, 0, 0, 6, 6,
             GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add
            (basePanel, getCenterForBaseButton(), 2, row, 1, 1, 0, 6, 6, 6,
             GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        row++;

        // Z
        GridBagUtil.add
            (basePanel, bzLab, 0, row, 1, 1, 0, 12, 6, 6,
             GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add
            (basePanel, d_bz, 1, row, 1, 1, 0, 0, 6, 6,
             GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        
        // The scale panel puts its title on row 1 and all three label-field pairs on row 2, in
        // columns 0 through 5, with X, Y and Z side by side.
        guiPanel scalePanel = new guiPanel(new GridBagLayout());
        row = 0;
        // Title
        row++;
        GridBagUtil.add
            (scalePanel, sTS, 0, row, 6, 1, 0, 0, 6, 0,
             GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        row++;
        // X
        GridBagUtil.add(scalePanel, sxLab, 0, row, 1, 1, 0, 12, 0, 6,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(scalePanel, d_sx, 1, row, 1, 1, 0, 0, 0, 6,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        // Y
        GridBagUtil.add(scalePanel, syLab, 2, row, 1, 1, 0, 0, 0, 6,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(scalePanel, d_sy, 3, row, 1, 1, 0, 0, 0, 6,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        // Z
        GridBagUtil.add(scalePanel, szLab, 4, row, 1, 1, 0, 0, 0, 6,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(scalePanel, d_sz, 5, row, 1, 1, 0, 0, 0, 6,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

        // The dialog pane stacks the mode panel, the scale panel and the base panel in rows 0 to
        // 2, each stretched horizontally.
        guiPanel dlgPane = super.getDialogPane();
        dlgPane.setLayout(new GridBagLayout());
        
        row = 0;
        GridBagUtil.add(dlgPane, getModePanel(), 0, row, 1, 1, 0, 0, 6, 0,
                GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        row++;
        GridBagUtil.add(dlgPane, scalePanel, 0, row, 1, 1, 0, 0, 6, 0,
                GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        row++;
        GridBagUtil.add(dlgPane, basePanel, 0, row, 1, 1, 0, 0, 6, 0,
                GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);

        // The new policy wraps the current one, so only the few explicit links change and every
        // other component keeps its default order.
        CustomFocusTraversalPolicy newPolicy =
            new CustomFocusTraversalPolicy(getFocusTraversalPolicy());
        setFocusTraversalPolicy(newPolicy);

        // Called last, once all panels and the focus policy have been placed on the dialog pane.
        super.init();
    }

    protected String getTaskDesc()
    {
        // Any positive copy count switches the label to the copy variant; zero copies means a
        // plain scale.
        if (getNumCopies() > 0)
            return Intl.intl("Copy/Scale Objects");
        return Intl.intl("Scale Objects");
    }

    /**
     * @return the base point of the scale axis
     */
    private UnitPoint3D getBasePoint()
    {
        // Combines the three entered doubles with d_lu. Because setBase wrote them in that same
        // unit, a base point sent into the dialog comes back unchanged unless the user edits it.
        return new UnitPoint3D(d_bx.getValue(), d_by.getValue(), d_bz.getValue(), d_lu);
    }
    
    private Tuple3d getScale()
    {
        // The components are taken in X, Y, Z order from the three scale fields and returned as a
        // Vector3d.
        return new Vector3d(d_sx.getValue(), d_sy.getValue(), d_sz.getValue());
    }

    protected void setBase(UnitPoint3D base)
    {
        // Each coordinate is converted into d_lu before it is stored. This keeps the fields
        // consistent with the unit shown in the base panel title.
        d_bx.setValue(base.x(d_lu));
        d_by.setValue(base.y(d_lu));
        d_bz.setValue(base.z(d_lu));
    }

    /**
     * Control the order in which the focus traverses between the controls.
     */
    private class CustomFocusTraversalPolicy extends ContainerOrderFocusTraversalPolicy
    {
        private static final long serialVersionUID = -2723723486849775357L;

        /** The default traversal policy. */
        private final FocusTraversalPolicy oldPolicy;

        public CustomFocusTraversalPolicy(FocusTraversalPolicy old)
        {
            super();
            oldPolicy = old;
        }

        public Component getComponentAfter(Container c1, Component c2)
        {
            // The forward chain is Y base, then Z base, then center button, then OK. Within the
            // base panel this skips the center button that is laid out beside Y.
            if (c2.equals(d_by))
                return d_bz;
            if (c2.equals(d_bz))
                return d_centerButton;
            if (c2.equals(d_centerButton))
                return d_okButton;

            // Any component not named above falls back to the wrapped policy's order.
            return oldPolicy.getComponentAfter(c1, c2);
        }

        public Component getComponentBefore(Container c1, Component c2)
        {
            // Mirrors getComponentAfter, so Shift+Tab retraces the same chain: OK, then center
            // button, then Z, then Y.
            if (c2.equals(d_okButton))
                return d_centerButton;
            if (c2.equals(d_centerButton))
                return d_bz;
            if (c2.equals(d_bz))
                return d_by;

            return oldPolicy.getComponentBefore(c1, c2);
        }

        /**
         * The first focused component is left to the wrapped policy.
         */
        public Component getFirstComponent(Container c)
        {
            return oldPolicy.getFirstComponent(c);
        }
    }

    protected TransformTask taskTransform(Collection<? extends IPyroObject> objs)
    {
        // Reads the base point and scale vector from the fields at the moment the task is created.
        // The task is also given the mediator and the current copy count.
        UnitPoint3D basePoint = getBasePoint();
        Tuple3d scale = getScale();

        return new ScaleTask(getMediator(), objs, getNumCopies(), basePoint, scale);
    }

}
