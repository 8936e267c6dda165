/*
 * Shows the contents of a VList in a ModifiableList. updateContent rebuilds the list model from a
 * copy of the object's value, sorts it when sorting is on and the first element is Comparable, and
 * then reselects the earlier selection. updateValidateableValue writes nothing back. The scroll
 * pane gets the validation border, drawn again after painting. Tooltips on both the component and
 * its inner list come from the helper.
 */
package de.bramezo.validation.ui;

import de.bramezo.gui.ModifiableList;
import de.bramezo.validation.objects.VList;
import de.bramezo.validation.ui.actions.ClearAction;
import de.bramezo.validation.ui.actions.ResetAction;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ToolTipManager;

public class VModifiableList<T> extends ModifiableList<T> implements
        ValidateableComponent<VList<T>>
{
    private VObjectHelper<VList<T>> helper;
    private boolean sorted;

    public VModifiableList()
    {
        helper = new VObjectHelper<VList<T>>(this);
        // The validation border goes on the inherited scroll pane, not on this component.
        spane
                .setBorder(ValidationBorder.createCompoundBorder(spane
                        .getBorder()));
        addActionListener(new InternalListener());
        ToolTipManager.sharedInstance().registerComponent(this);
        ToolTipManager.sharedInstance().registerComponent(list);
    }

    public VList<T> getValidateableObject()
    {
        return helper.getVobject();
    }

    public String getToolTipText()
    {
        return helper.getToolTipText(super.getToolTipText());
    }

    @Override
    public void paint(Graphics g)
    {
        super.paint(g);
        // Drawn after the children so the viewport does not cover it. This relies on the scroll
        // pane border set in the constructor.
        spane.getBorder().paintBorder(spane, g, 0, 0, spane.getWidth(),
                spane.getHeight());
    }

    @Override
    public void setValidateableObject(VList<T> validateableObject)
    {
        helper.setVobject(validateableObject);
        this.repaint();
    }

    @Override
    public void updateValidateableValue()
    {
        // Writes nothing, so edits made in the list do not reach the bound object here.
        if(this.getValidateableObject() != null)
        {
        }
    }

    @Override
    public void updateContent()
    {
        if(this.getValidateableObject() != null)
        {
            // The selection is saved before the model is cleared. Each saved value is reselected
            // afterwards if it is still present. Each reselection replaces the previous one, so
            // only the last restored value stays selected.
            Object sels[] = list.getSelectedValues();
            List<T> value = getValidateableObject().getValue();
            if(value != null)
            {
                // A copy, so sorting does not reorder the bound object's own list.
                value = new ArrayList<T>(value);
            }
            ((DefaultListModel) list.getModel()).removeAllElements();
            if(sorted)
            {
                // Only the first element is checked, so all elements must be mutually comparable.
                // For example, [c, a, b] becomes [a, b, c].
                if(value != null && value.size() > 0
                        && value.get(0) instanceof Comparable)
                {
                    Collections.sort((List) value);
                }
            }
            for(int i = 0; value != null && i < value.size(); i++)
            {
                addItem(value.get(i));
            }
            for(Object sel : sels)
            {
                list.setSelectedValue(sel, false);
            }
        }
    }

    class InternalListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
        }
    }

    protected JList createList()
    {
        return new TList();    
    }
    
    class TList extends JList
    {
        public TList()
        {
            // A non-null tooltip text registers the list with the tooltip manager. The text
            // actually shown comes from getToolTipText(MouseEvent) below.
            setToolTipText("ABC");
        }
        
        public String getToolTipText(MouseEvent event)
        {
            // The helper can still be null if the list is queried before this component's
            // constructor assigns it.
            if(helper != null)
            {
                return helper.getToolTipText(VModifiableList.super.getToolTipText());
            }
            return super.getToolTipText();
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

    public void setSorted(boolean sorted)
    {
        // Takes effect at the next updateContent.
        this.sorted = sorted;
    }
}
