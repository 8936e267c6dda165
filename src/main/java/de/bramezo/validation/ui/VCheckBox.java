/*
 * Binds a check box to a VBoolean through a VObjectHelper, which holds the bound object and
 * listens to the box's actions. updateValidateableValue pushes the checked state into the object,
 * and updateContent pulls it back. Tooltips come from the helper. The context menu offers reset
 * and clear.
 */
package de.bramezo.validation.ui;

import de.bramezo.validation.objects.VBoolean;
import de.bramezo.validation.ui.actions.ClearAction;
import de.bramezo.validation.ui.actions.ResetAction;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.ToolTipManager;

/**
 * Display a Checkbox for a VBoolean
 * 
 */
public class VCheckBox extends JCheckBox implements ValidateableComponent<VBoolean>
{
    private VObjectHelper<VBoolean> helper;

    /**
     * Create the VCheckbox
     */
    public VCheckBox()
    {
        this.helper = new VObjectHelper<VBoolean>(this);
        setBorder(new ValidationBorder(12));
        getPreferredSize();
        // The helper must exist before it is registered here as the action listener.
        this.addActionListener(helper);
        setBorderPainted(true);
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    public VBoolean getValidateableObject()
    {
        return helper.getVobject();
    }

    public String getToolTipText()
    {
        return helper.getToolTipText(super.getToolTipText());
    }

    @Override
    public void setValidateableObject(VBoolean vobject)
    {
        helper.setVobject(vobject);
        // A null value shows as unchecked. The object passed in must not be null, because unlike
        // the update methods this one does not check for it.
        setSelected(!vobject.isNull() && vobject.getValue());
        this.repaint();
    }

    @Override
    public void updateValidateableValue()
    {
        // Both update methods do nothing while no object is bound.
        if(this.getValidateableObject() != null)
        {
            getValidateableObject().setValue(isSelected());
        }
    }

    @Override
    public void updateContent()
    {
        if(this.getValidateableObject() != null)
        {
            setSelected(getValidateableObject().isTrue());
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
