/*
 * Ties a TimeField to a VTime: setTime, updateValidateableValue and updateContent keep the field's
 * time and the object's value in step, and checkTime flags unparsable text on the object. Key
 * listeners added from outside go to a VObjectHelper, which alone is registered on the Swing
 * component, and the helper also builds the tooltips of the field and of its inner text field.
 */
package de.bramezo.validation.ui;

import de.bramezo.gui.Localize;
import de.bramezo.gui.TimeField;
import de.bramezo.util.Time;
import de.bramezo.validation.objects.VTime;
import de.bramezo.validation.ui.actions.ClearAction;
import de.bramezo.validation.ui.actions.ResetAction;

import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;

@SuppressWarnings("serial")
public class VTimeField extends TimeField implements ValidateableComponent<VTime>
{
    private VObjectHelper<VTime> helper = new VObjectHelper<VTime>(this);

    public VTimeField()
    {
        setBorder(new ValidationBorder(12));
        getPreferredSize();

        // Calls the super version because addKeyListener in this class routes listeners into the
        // helper instead of onto the component.
        super.addKeyListener(helper);
        ToolTipManager.sharedInstance().registerComponent(this);
        // Both the component and its inner text field are registered so either one can show a
        // tooltip.
        ToolTipManager.sharedInstance().registerComponent(getTextField());
    }

    public VTime getValidateableObject()
    {
        return helper.getVobject();
    }

    public String getToolTipText()
    {
        return helper.getToolTipText(super.getToolTipText());
    }

    public void setValidateableObject(VTime value)
    {
        // value must not be null, since its getValue is read next; setTime then writes that same
        // time back into it.
        helper.setVobject(value);
        setTime(value.getValue());
        repaint();
    }

    public void updateValidateableValue()
    {
        if(getValidateableObject() != null)
            getValidateableObject().setValue(getTime());
    }

    public void updateContent()
    {
        if(getValidateableObject() != null)
            setTime(getValidateableObject().getValue());
    }

    @Override
    public void setTime(Time time)
    {
        super.setTime(time);
        // helper is still null while the super constructor runs
        if(helper != null && getValidateableObject() != null)
            getValidateableObject().setValue(time);
    }

    public void addKeyListener(KeyListener listener)
    {
        // Listeners are kept by the helper, not by the Swing component, so removeKeyListener must
        // go through the helper as well.
        helper.addKeyListener(listener);
    }

    public void removeKeyListener(KeyListener listener)
    {
        helper.removeKeyListener(listener);
    }

    protected JTextField createTextField()
    {
        return new TTextField();
    }

    class TTextField extends JTextField
    {
        public String getToolTipText()
        {
            // Takes the outer field's plain tooltip, so the text field shows the same helper-built
            // text as VTimeField.
            return helper.getToolTipText(VTimeField.super.getToolTipText());
        }
    }

    /**
     * Marks the VTime's InvalidTimePlausibility as invalid if there is
     * something in textfield that could not be parsed to time correctly
     */
    protected void checkTime()
    {
        VTime vTime = getValidateableObject();
        // Requires a VTime to be set and its first plausibility to be an InvalidTimePlausibility,
        // or this line throws.
        VTime.InvalidTimePlausibility invalidTP = (VTime.InvalidTimePlausibility) vTime.getPlausibilities().get(0);

        // Text equal to the localized time pattern string, or any text that yields a non-null
        // time, counts as valid.
        if(getTextField().getText().equals(Localize.getString("TimeField.timePattern.text", new String[0])) || getTime() != null)
        {
            invalidTP.setInvalid(false);
        }
        else
        {
            invalidTP.setInvalid(true);
        }
    }

    public List<Action> getContextMenuActions()
    {
        // A new list on each call, with Reset ahead of Clear.
        List<Action> actions = new ArrayList<>();
        actions.add(new ResetAction(this));
        actions.add(new ClearAction(this));

        return actions;
    }
}
