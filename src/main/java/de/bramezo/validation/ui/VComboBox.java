/*
 * Binds a combo box to a ValidateableObject that holds the selected item. A VObjectHelper keeps
 * the bound object and listens for the box's action events. The fireActionEvents flag drops those
 * events while the binding or the item list is replaced by code, so the helper does not see these
 * changes. Mouse listeners are also added to the box's child components, and the border is drawn
 * again on top of the children.
 */
package de.bramezo.validation.ui;

import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ui.actions.ClearAction;
import de.bramezo.validation.ui.actions.ResetAction;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.ToolTipManager;

/**
 * A ComboBox to show a VList-Content.
 * VComboBox is Generified by the type of objects in the list 
 * 
 * @param <T>
 *            the object type of the VList
 */
public class VComboBox<T> extends JComboBox<T> implements
        ValidateableComponent<ValidateableObject<T>>
{
    private VObjectHelper<ValidateableObject<T>> helper;
    /**
     * While this is false, fireActionEvent drops events. setValidateableObject and setData clear
     * it for their work and then set it back.
     */
    private boolean fireActionEvents = true;

    /**
     * Create the Combo box
     * 
     */
    public VComboBox()
    {
        // Wraps the look-and-feel border in a compound with the validation border.
        setBorder(ValidationBorder.createCompoundBorder(getBorder()));
        helper = new VObjectHelper<ValidateableObject<T>>(this);
        this.addActionListener(helper);
        ToolTipManager.sharedInstance().registerComponent(this);
        // The first child covers part of the box, so it needs its own tooltip registration to show
        // a tooltip where it sits.
        final JComponent child = (JComponent) this.getComponent(0);
        ToolTipManager.sharedInstance().registerComponent(child);
        // On mouse entry the box's current tooltip from the helper is copied onto the first child.
        // Because this goes through the overridden addMouseListener, the listener is also added to
        // every child.
        this.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent arg0)
            {
                ((JComponent) VComboBox.this.getComponent(0)).setToolTipText(VComboBox.this.getToolTipText());
            }
        });
    }

    @Override
    public synchronized void addMouseListener(MouseListener l)
    {
        // Child components receive their own mouse events, so the listener is added to each
        // current child as well. Children added later do not get it.
        super.addMouseListener(l);

        Component[] comp = this.getComponents();
        for(int i = 0; i < comp.length; i++)
        {
            comp[i].addMouseListener(l);
        }
    }

    @Override
    public synchronized void addMouseMotionListener(MouseMotionListener l)
    {
        super.addMouseMotionListener(l);

        Component[] comp = this.getComponents();
        for(int i = 0; i < comp.length; i++)
        {
            comp[i].addMouseMotionListener(l);
        }
    }

    @Override
    public void paint(Graphics g)
    {
        // The border is painted again after the children so that they do not cover it.
        super.paint(g);
        if(getBorder() != null)
        {
            getBorder().paintBorder(this, g, 0, 0, getWidth(), getHeight());
        }
    }

    @Override
    protected void fireActionEvent()
    {
        if(fireActionEvents)
        {
            super.fireActionEvent();
        }
    }

    public ValidateableObject<T> getValidateableObject()
    {
        return helper.getVobject();
    }

    public String getToolTipText()
    {
        return helper.getToolTipText(super.getToolTipText());
    }

    @Override
    public void setValidateableObject(ValidateableObject<T> validateableObject)
    {
        // Any action event fired while the helper takes the new object is dropped.
        fireActionEvents = false;
        helper.setVobject(validateableObject);
        fireActionEvents = true;
    }

    @Override
    public void updateValidateableValue()
    {
        if(this.getValidateableObject() != null)
        {
            // The cast is unchecked, so the selected item is stored as it is.
            getValidateableObject()
                    .setValue((T) getSelectedItem());
        }
    }

    @Override
    public void updateContent()
    {
        if(this.getValidateableObject() != null)
        {
            this.setSelectedItem(getValidateableObject().getValue());
        }
    }

    @Override
    public List<Action> getContextMenuActions()
    {
        List<Action> list = new ArrayList<Action>();
        list.add(new ResetAction(this));
        list.add(new ClearAction(this));
        return list;
    }

    /**
     * Set the list of objects for the combo box.
     * @param objects
     *            the list of objects the combo box shall display
     */
    public void setData(List<T> objects)
    {
        fireActionEvents = false;
        // The selection is saved before the items are cleared and restored after refilling.
        // Because events are off, the changing selections during the refill never reach the bound
        // object. With the default model on a non-editable box, a saved item missing from the new
        // list leaves the first added item selected. For example, old "B" with new data [A, C]
        // selects A.
        T selected = (T) getSelectedItem();
        this.removeAllItems();
        for(int i = 0; i < objects.size(); i++)
        {
            addItem(objects.get(i));
        }
        setSelectedItem(selected);
        fireActionEvents = true;
    }
}
