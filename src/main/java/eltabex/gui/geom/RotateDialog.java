package eltabex.gui.geom;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.FocusTraversalPolicy;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.RotateTask;
import eltabex.domain.tasks.TransformTask;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theUtil;

/**
 * A dialog specifying the parameters to rotate selected objects.
 */
public class RotateDialog extends TransformDialog
{
    private static final long serialVersionUID = -5714521430471622522L;

    /** Enumeration describing the types of rotation possible for an object:
     *  free rotation, rotation in 90 degree increments, and no rotation.
     */
    private static enum RotType { FREE, ALIGNED, NONE };

    /** The X coordinate of the base of rotation. */
    private final ValueField<UnitDouble> d_bx;
    /** The Y coordinate of the base of rotation. */
    private final ValueField<UnitDouble> d_by;
    /** The Z coordinate of the base of rotation. */
    private final ValueField<UnitDouble> d_bz;
    /** The axis parallel to the X axis. */
    private final guiRadioButton d_ax;
    /** The axis parallel to the Y axis. */
    private final guiRadioButton d_ay;
    /** The axis parallel to the Z axis. */
    private final guiRadioButton d_az;
    /** Rotation angle, limited to 90 degree steps. */
    private final guiComboBox<UnitDouble> d_angleCB;
    /** Rotation angle. */
    private final ValueField<UnitDouble> d_angle;
    /** Shown next to the base point; also used for tab navigation linkage. */
    private final JButton d_centerButton;
    private JButton d_okButton;

    /** Used to prohibit/weaken freedom in a given axial direction. */
    private RotType d_allowedRotX;
    private RotType d_allowedRotY;
    private RotType d_allowedRotZ;

    /**
     * Constructs a rotate dialog for the given collection of objects.
     * @param mediator the mediator for the parent application (never null)
     * @param objs the collection of objects being rotated (never null)
     */
    public RotateDialog(PyroMod mediator,
                        Collection<? extends IPyroObject> objs)
    {
        super(Intl.intl("Rotate Objects"), mediator, objs, true, true);

        // Any axis change re-runs updateControls so that the base field enabling and the angle
        // widget follow the newly selected axis.
        ActionListener ctrlUpdateListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updateControls();
            }
        };

        // Base coordinates start at 0 m and are shown in the current unit system's length unit.
        d_bx = ValueFields.udFld(0.0, SI.METER, UnitSystem.getSource(UnitSystem.LENGTH));
        d_by = ValueFields.udFld(0.0, SI.METER, UnitSystem.getSource(UnitSystem.LENGTH));
        d_bz = ValueFields.udFld(0.0, SI.METER, UnitSystem.getSource(UnitSystem.LENGTH));
        d_centerButton = getCenterForBaseButton();
        d_okButton = super.getButton(OK);

        // The free angle starts at zero in the unit system's angle unit.
        d_angle = ValueFields.udFld(new UnitDouble(0.0, UnitSystem.getSource(UnitSystem.ANGLE).getUnit()),
                                    UnitSystem.getSource(UnitSystem.ANGLE));
        final int numCols = 8;
        d_bx.setColumns(numCols);
        d_by.setColumns(numCols);
        d_bz.setColumns(numCols);
        d_angle.setColumns(numCols);

        d_ax = new guiRadioButton("X");
        d_ay = new guiRadioButton("Y");
        d_az = new guiRadioButton("Z", true);
        // For some of these radio buttons, the choices are severely limited.
        d_ax.addActionListener(ctrlUpdateListener);
        d_ay.addActionListener(ctrlUpdateListener);
        d_az.addActionListener(ctrlUpdateListener);

        ButtonGroup axisGroup = new ButtonGroup();
        axisGroup.add(d_ax);
        axisGroup.add(d_ay);
        axisGroup.add(d_az);

        final Unit deg = NonSI.DEGREE_ANGLE;
        // The step choices run from -270 to 270 degrees in 90 degree steps, which covers every
        // aligned orientation in both directions.
        UnitDouble[] angles90 =
        {
            new UnitDouble(-270, deg),
            new UnitDouble(-180, deg),
            new UnitDouble( -90, deg),
            new UnitDouble(   0, deg),
            new UnitDouble(  90, deg),
            new UnitDouble( 180, deg),
            new UnitDouble( 270, deg)
        };
        d_angleCB = new guiComboBox<UnitDouble>(angles90);
        // Only one of d_angle and d_angleCB is visible at a time, and getRotateAngle reads
        // whichever one is visible. The combo starts hidden because the free field is the default.
        d_angleCB.setVisible(false);
        // Give the angle field the same size as the combo box that replaces it.
        d_angle.setPreferredSize(d_angleCB.getPreferredSize());

        guiPanel rotPanel = new guiPanel();
        GridBagHelper gb = new GridBagHelper(rotPanel);
        gb.addFilledRow(new TitleSeparator(Intl.intl("Rotation")));
        gb.addIdentRow(Intl.intl("Axis:"), d_ax, d_ay, d_az, 0);
        gb.addIdentRow(Intl.intl("Angle:"), d_angle, 0, d_angleCB, 0);
        gb.finalizeRows();

        guiPanel basePanel = new guiPanel();
        gb = new GridBagHelper(basePanel);
        gb.addFilledRow(new TitleSeparator(Intl.intl("Base Point")));
        gb.indent();
        gb.addRow (Intl.intl("X:"), d_bx);
        gb.addRow (Intl.intl("Y:"), d_by, d_centerButton);
        gb.addRow (Intl.intl("Z:"), d_bz);
        gb.finalizeRows();

        guiPanel dlgPane = super.getDialogPane();
        gb = new GridBagHelper(dlgPane);
        gb.addFilledRow(getModePanel());
        gb.addFilledRow(rotPanel);
        gb.addFilledRow(basePanel);
        gb.finalizeRows();

        CustomFocusTraversalPolicy newPolicy =
            new CustomFocusTraversalPolicy(getFocusTraversalPolicy());
        setFocusTraversalPolicy(newPolicy);

        // This must run after every control exists, because it ends in updateControls, which
        // touches all of them. It also runs before init so the first display already reflects the
        // selection's limits.
        updateSelection(objs);

        super.init();
    }

    protected String getTaskDesc()
    {
        if (getNumCopies() > 0)
            return Intl.intl("Copy/Rotate Objects");
        return Intl.intl("Rotate Objects");
    }

    /**
     * @return the base point of the rotation axis
     */
    private UnitPoint3D getBasePoint()
    {
        return new UnitPoint3D(d_bx.getValue(), d_by.getValue(), d_bz.getValue());
    }

    /**
     * @return the rotation angle specified in the dialog
     */
    private UnitDouble getRotateAngle()
    {
        // Visibility, not the DOF, decides which control holds the angle, so the two are kept in
        // step by updateControls.
        if (d_angle.isVisible())
            return d_angle.getValue();
        return d_angleCB.getSelectedItem();
    }

    /**
     * @return the rotation axis specified in the dialog
     */
    private Vector3d getRotateAxis()
    {
        if (d_ax.isSelected())
            return GeomConstants.VEC3D_XPOS;
        if (d_ay.isSelected())
            return GeomConstants.VEC3D_YPOS;
        return GeomConstants.VEC3D_ZPOS;
    }

    /**
     * Called when the selection changes to update the freedom limits for rotation.
     * @param selObjects the selected objects
     */
    private void updateSelection(Collection<? extends IPyroObject> selObjects)
    {
        // Every axis starts as FREE and is then narrowed by the selection's DOF. Any DOF not
        // matched below leaves all three axes FREE.
        IDOF dof = getDOF();
        RotType type = RotType.FREE;
        d_allowedRotX = d_allowedRotY = d_allowedRotZ = type;
        if (dof == IDOF.ALIGNED)
        {
            type = RotType.ALIGNED;
            d_allowedRotX = d_allowedRotY = d_allowedRotZ = type;
        }
        else if (dof == WallGeom.DOF)
        {
            // Wall geometry may only turn about Z, so X and Y are blocked and Z keeps FREE.
            d_allowedRotX = d_allowedRotY = RotType.NONE;
        }
        else if (dof == IDOF.NONE)
        {
            type = RotType.NONE;
            d_allowedRotX = d_allowedRotY = d_allowedRotZ = type;
        }

        // Re-enable all three first so that a limit from an earlier selection does not carry over.
        d_ax.setEnabled(true);
        d_ay.setEnabled(true);
        d_az.setEnabled(true);

        if (d_allowedRotX == RotType.NONE) d_ax.setEnabled(false);
        if (d_allowedRotY == RotType.NONE) d_ay.setEnabled(false);
        if (d_allowedRotZ == RotType.NONE) d_az.setEnabled(false);

        updateControls();
    }

    /**
     * Called to update the state of the dialog controls.
     */
    private void updateControls()
    {
        updateControls(d_ax, d_bx, d_allowedRotX);
        updateControls(d_ay, d_by, d_allowedRotY);
        updateControls(d_az, d_bz, d_allowedRotZ);
    }

    /**
     * Enables/disables the text field and other controls.
     * @param btn the guiRadioButton associated with the given text field
     * @param baseFld the value field containing the desired base point
     *     coordinate
     * @param freedom how freely the object can be rotated about the field axis
     */
    private void updateControls(guiRadioButton btn,
            ValueField<UnitDouble> baseFld, RotType freedom)
    {
        // Rotation about an axis does not depend on the base coordinate along that same axis. That
        // coordinate is disabled only for the selected axis, and the other two stay editable.
        if (!btn.isSelected())
        {
            baseFld.setEnabled(true);
            return;
        }

        baseFld.setEnabled(false);

        // For ALIGNED, the free angle is rounded with a 90 degree step and shown through the
        // combo. The swap happens only once, while the combo is still hidden, so a step the user
        // already chose is kept.
        if (freedom == RotType.ALIGNED)
        {
            if (!d_angleCB.isVisible())
            {
                UnitDouble angle = getRotateAngle();
                angle = theUtil.roundAngle(angle, new UnitDouble(90, NonSI.DEGREE_ANGLE),
                                           NonSI.DEGREE_ANGLE);

                d_angleCB.setSelectedItem(angle);
                d_angle.setVisible(false);
                d_angleCB.setVisible(true);
            }
        }
        else if (freedom == RotType.NONE)
        {
            // no rotation is allowed: the angle stays as it is
            d_angle.setEnabled(false);
            d_angleCB.setEnabled(false);
        }
        else
        {
            assert(freedom == RotType.FREE);
            // For FREE, the step angle chosen in the combo is copied into the free field in
            // degrees, so the value is not lost when the widgets swap back.
            if (!d_angle.isVisible())
            {
                d_angle.setValue(
                    d_angleCB.getSelectedItem().getValue(NonSI.DEGREE_ANGLE));

                d_angleCB.setVisible(false);
                d_angle.setVisible(true);
            }
        }
    }

    /**
     * Fills the three base fields from the given point, keeping each coordinate's own unit.
     */
    protected void setBase(UnitPoint3D base)
    {
        d_bx.setValue(base.xu());
        d_by.setValue(base.yu());
        d_bz.setValue(base.zu());
    }

    /**
     * Control the order in which the focus traverses between the controls.
     */
    private class CustomFocusTraversalPolicy extends ContainerOrderFocusTraversalPolicy
    {
        private static final long serialVersionUID = 8256955949344273427L;

        /** The default traversal policy. */
        private final FocusTraversalPolicy oldPolicy;

        public CustomFocusTraversalPolicy(FocusTraversalPolicy old)
        {
            super();
            oldPolicy = old;
        }

        /**
         * The centre button sits in the Y row, so plain container order would visit it between Y
         * and Z. This order goes Y, then Z, then the button, then OK. Every other component falls
         * back to the default policy.
         */
        public Component getComponentAfter(Container c1, Component c2)
        {
            if (c2.equals(d_by))
                return d_bz;
            if (c2.equals(d_bz))
                return d_centerButton;
            if (c2.equals(d_centerButton))
                return d_okButton;

            return oldPolicy.getComponentAfter(c1, c2);
        }

        public Component getComponentBefore(Container c1, Component c2)
        {
            // This is the exact reverse of getComponentAfter, so Shift+Tab retraces the same path.
            if (c2.equals(d_okButton))
                return d_centerButton;
            if (c2.equals(d_centerButton))
                return d_bz;
            if (c2.equals(d_bz))
                return d_by;

            return oldPolicy.getComponentBefore(c1, c2);
        }

        /**
         * The first component is unchanged; only the order around the base fields and OK is
         * overridden.
         */
        public Component getFirstComponent(Container c)
        {
            return oldPolicy.getFirstComponent(c);
        }
    }

    /**
     * The task reads the dialog values at the moment it is built. A copy count above zero makes it
     * a copy-and-rotate, matching getTaskDesc.
     */
    protected TransformTask taskTransform(Collection<? extends IPyroObject> objs)
    {
        return new RotateTask(getMediator(), objs, getNumCopies(), getBasePoint(),
                              getRotateAxis(), getRotateAngle());
    }
    
    /**
     * Adds no checks beyond the superclass; a false result from super is passed straight through.
     */
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if (!super.validateData(showWarn,allowModify))
            return false;
        
        return true;
    }
}
