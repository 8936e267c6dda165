/*
 * Attaches a VList to a JTable only so that the VObjectHelper repaints the table on validation
 * events; updateValidateableValue and updateContent do nothing, and getContextMenuActions returns
 * null.
 */
package de.bramezo.validation.ui;

import de.bramezo.validation.objects.VList;

import java.util.List;

import javax.swing.Action;
import javax.swing.JTable;

public class VTable<T> extends JTable implements ValidateableComponent<VList<T>>
{
    private VObjectHelper<VList<T>> helper = new VObjectHelper<>(this);
    
    @Override
    public VList<T> getValidateableObject()
    {
        return helper.getVobject();
    }
    
    @Override
    public void setValidateableObject(VList<T> vobject)
    {
        helper.setVobject(vobject);
        repaint();
    }

    @Override
    public void updateValidateableValue()
    {
    }

    @Override
    public void updateContent()
    {
    }

    @Override
    public List<Action> getContextMenuActions()
    {
        return null;
    }

}
