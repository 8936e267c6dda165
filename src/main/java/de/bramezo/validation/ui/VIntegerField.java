/*
 * Binds a numeric field set to zero decimal places to a VInteger. When an object is set, its
 * minimum and maximum become the field's limits. updateValidateableValue writes the field's value
 * into the object as an int. updateContent shows the object's value as plain digits, or empty text
 * for a null value. Key events go to the helper.
 */
package de.bramezo.validation.ui;

import de.bramezo.gui.ENumericField;
import de.bramezo.validation.objects.VInteger;
import de.bramezo.validation.ui.actions.ClearAction;
import de.bramezo.validation.ui.actions.ResetAction;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ToolTipManager;

public class VIntegerField extends ENumericField implements
        ValidateableComponent<VInteger>
{
    private VObjectHelper<VInteger> helper;

    public VIntegerField(int cols)
    {
        super(cols);
        helper = new VObjectHelper<VInteger>(this);
        setBorder(ValidationBorder.createCompoundBorder(getBorder()));
        super.addKeyListener(helper);
        ToolTipManager.sharedInstance().registerComponent(this);
        // Zero decimal places restricts the field to whole numbers.
        this.setDecimalPointNumber(0);
    }

    public VInteger getValidateableObject()
    {
        return helper.getVobject();
    }

    public void setValidateableObject(VInteger vobject)
    {
        // A null object leaves the previous limits unchanged.
        if(vobject != null)
        {
            setMinValue(vobject.getMinValue());
            setMaxValue(vobject.getMaxValue());
        }
        helper.setVobject(vobject);
        this.repaint();
    }

    @Override
    public void updateValidateableValue()
    {
        if(this.getValidateableObject() != null)
        {
            // If getValue yields a floating value, the int cast drops any fraction toward zero, so
            // 3.9 becomes 3.
            getValidateableObject().setValue((int) getValue());
        }
    }

    @Override
    public String getToolTipText()
    {
        return helper.getToolTipText(super.getToolTipText());
    }

    @Override
    public void updateContent()
    {
        if(this.getValidateableObject() != null)
        {
            if(getValidateableObject().isNotNull())
            {
                // Plain concatenation with no locale grouping, so 12345 shows as "12345", unlike
                // the formatted text in VDoubleField.
                setText(getValidateableObject().getValue() + "");
            } else
            {
                setText("");
            }
        }
    }

    @Override
    public List<Action> getContextMenuActions()
    {
        List list = new ArrayList<Action>();
        list.add(new ResetAction(this));
        list.add(new ClearAction(this));
        return list;
    }
}
