/*
 * Binds a DateField to a VDate. Key listeners added from outside are handed to the helper, and the
 * helper itself listens to the field's keys. Every setDate also writes the date into the bound
 * object, so updateContent, which calls setDate, writes the same value back. checkDate marks the
 * object's first plausibility invalid when the text field holds something other than the
 * date-pattern text but yields no date.
 */
package de.bramezo.validation.ui;

import de.bramezo.gui.DateField;
import de.bramezo.validation.objects.VDate;
import de.bramezo.validation.ui.actions.ClearAction;
import de.bramezo.validation.ui.actions.ResetAction;

import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;

public class VDateField extends DateField implements
        ValidateableComponent<VDate>
{
    /**
     * It is assigned once in the constructor and is null before that, which is why setDate checks
     * it.
     */
    private final VObjectHelper<VDate> helper;

    public VDateField()
    {
        helper = new VObjectHelper<VDate>(this);
        setBorder(new ValidationBorder(12));
        getPreferredSize();
        // Calls the superclass directly, bypassing the override below, which hands listeners to
        // the helper.
        super.addKeyListener(helper);
        ToolTipManager.sharedInstance().registerComponent(this);
        ToolTipManager.sharedInstance().registerComponent(getTextField());
    }

    public VDate getValidateableObject()
    {
        return helper.getVobject();
    }

    public String getToolTipText()
    {
        return helper.getToolTipText(super.getToolTipText());
    }

    @Override
    public void setValidateableObject(VDate vobject)
    {
        helper.setVobject(vobject);
        // The object must not be null here. Through the overridden setDate, the date is also
        // written back into it.
        this.setDate(vobject.getValue());
        this.repaint();
    }

    @Override
    public void updateValidateableValue()
    {
        if(this.getValidateableObject() != null)
        {
            getValidateableObject().setValue(getDate());
        }
    }

    @Override
    public void updateContent()
    {
        if(this.getValidateableObject() != null)
        {
            this.setDate(getValidateableObject().getValue());
        }
    }

    @Override
    public void setDate(Date date)
    {
        super.setDate(date);
        // helper is still null while the super constructor runs
        if(helper != null)
        {
            if(getValidateableObject() != null)
            {
                getValidateableObject().setValue(date);
            }
        }
    }

    @Override
    public void addKeyListener(KeyListener l)
    {
        // Key listeners go to the helper instead of being registered on this component.
        helper.addKeyListener(l);
    }

    @Override
    public void removeKeyListener(KeyListener l)
    {
        helper.removeKeyListener(l);
    }

    protected void checkDate()
    {
        // Requires the bound VDate to be set and its first plausibility to be an
        // InvalidDatePlausibility.
        VDate.InvalidDatePlausibility plaus = (VDate.InvalidDatePlausibility) getValidateableObject()
                .getPlausibilities().get(0);
        // Text equal to the localized date pattern counts as an empty, valid entry. Any other text
        // that gives no date marks the entry invalid.
        if(!getTextField().getText().equals(
                de.bramezo.gui.Localize.getString("DateField.datePattern.text", new String[0]))
                && getDate() == null)
        {
            plaus.setInvalid(true);
        } else
        {
            plaus.setInvalid(false);
        }
    }

    protected JTextField createTextField()
    {
        return new TTextField();
    }

    /**
     * Text field whose tooltip comes from the helper, so hovering over the text part shows the
     * same validation tooltip as the outer field.
     */
    class TTextField extends DateTextField
    {
        TTextField()
        {
            super();
        }

        public String getToolTipText()
        {
            return helper.getToolTipText(VDateField.super.getToolTipText());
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
