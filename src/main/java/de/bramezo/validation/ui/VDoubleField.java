/*
 * Binds a numeric field to a VDouble. When an object is set, its minimum and maximum become the
 * field's limits. updateValidateableValue writes the field's value into the object. updateContent
 * writes the object's value back as text in the default locale's number format, or as empty text
 * for a null value. Key events go to the helper.
 */
package de.bramezo.validation.ui;

import de.bramezo.gui.ENumericField;
import de.bramezo.validation.objects.VDouble;
import de.bramezo.validation.ui.actions.ClearAction;
import de.bramezo.validation.ui.actions.ResetAction;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ToolTipManager;

public class VDoubleField extends ENumericField implements
        ValidateableComponent<VDouble>
{
    private VObjectHelper<VDouble> helper;

    public VDoubleField(int cols)
    {
        super(cols);
        helper = new VObjectHelper<VDouble>(this);
        setBorder(ValidationBorder.createCompoundBorder(getBorder()));
        super.addKeyListener(helper);
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    public VDouble getValidateableObject()
    {
        return helper.getVobject();
    }

    public void setValidateableObject(VDouble vobject)
    {
        // A null object still reaches the helper but leaves the previous limits in place.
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
            getValidateableObject()
                    .setValue(getValue());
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
                // Uses the default locale's format, so 1234.5 shows as "1,234.5" in English or
                // "1.234,5" in German. The default keeps at most three fraction digits, so 0.12345
                // shows as "0.123".
                setText(NumberFormat.getNumberInstance().format(
                        getValidateableObject().getValue()));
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
