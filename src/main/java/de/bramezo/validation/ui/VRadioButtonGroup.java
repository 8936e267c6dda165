/*
 * Shows one radio button per item in a PartitionedPanel grid and binds the selected item to a
 * ValidateableObject through a VObjectHelper. Each button keeps its item in the client property
 * userobject, and its label comes from the StringRenderer in place when the button is added. A
 * click passes through ButtonActionListener to helper.actionPerformed, which writes the selection
 * to the model, and then to the registered action listeners. Model changes come back through
 * updateContent, which reselects the matching button.
 */
package de.bramezo.validation.ui;

import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.renderer.StringRenderer;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ui.actions.ClearAction;
import de.bramezo.validation.ui.actions.ResetAction;

import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.ToolTipManager;

public class VRadioButtonGroup<T> extends PartitionedPanel implements ValidateableComponent<ValidateableObject<T>>
{
    /**
     * Created with this panel as its component, so the shared context mouse listener is installed
     * on the panel itself.
     */
    private VObjectHelper<ValidateableObject<T>> helper = new VObjectHelper<>(this);
    /**
     * Replaced by setItems, so buttons from an earlier item set are not grouped with the new ones.
     */
    private ButtonGroup bgroup = new ButtonGroup();
    private ActionListener buttonActionListener = new ButtonActionListener();
    private List<ActionListener> actionListeners = new ArrayList<>();
    private StringRenderer<T> renderer = new DefaultStringRenderer<>();
    
    public VRadioButtonGroup()
    {
        // Two columns by default.
        this(2);
    }
    
    public VRadioButtonGroup(int columns)
    {
        super(columns);
        setBorder(ValidationBorder.createCompoundBorder(getBorder()));
        this.setIndentSize(0);
        GridBagConstraints constraints = getConstraints();
        // Sets one-pixel top and bottom insets in the panel's layout constraints to keep the
        // buttons close together.
        constraints.insets.top = 1;
        constraints.insets.bottom = 1;
        // With registration, Swing asks getToolTipText, which the helper extends with limit and
        // validation text.
        ToolTipManager.sharedInstance().registerComponent(this);
    }
    
    @Override
    public ValidateableObject<T> getValidateableObject()
    {
        return helper.getVobject();
    }
    
    /**
     * Clears all components and starts a new button group before adding the items in order; the
     * model's selection is not reapplied until updateContent runs.
     */
    public void setItems(T... items)
    {
        removeAll();
        breakRow();
        bgroup = new ButtonGroup();
        for(int i = 0; i < items.length; i++)
        {
            addItem(items[i]);
        }
    }
    
    public void setItemList(List<T> items)
    {
        // toArray returns Object[]; the unchecked cast matches the erased Object[] parameter of
        // setItems, so no ClassCastException arises here.
        setItems((T[])items.toArray());
    }

    @Override
    public void setToolTipText(String text)
    {
        super.setToolTipText(text);
        // Every child is cast to JRadioButton, so the panel must hold nothing but buttons.
        for(int i = 0; i < getComponentCount(); i++)
        {
            JRadioButton rbutton = (JRadioButton) getComponent(i);
            rbutton.setToolTipText(text);
        }
    }
    
    @Override
    public void paint(Graphics g)
    {
        super.paint(g);
        // The border is painted again after the children so it stays visible on top of them.
        paintBorder(g);
    }

    /**
     * The label is fixed here; setRenderer does not relabel buttons that already exist.
     */
    public void addItem(T item)
    {
        String lbl = renderer.toString(item);
        JRadioButton rbutton = new RadioButton(lbl);
        rbutton.addActionListener(buttonActionListener);
        // The item is stored on the button and read back by getSelectedItem and setSelectedItem.
        rbutton.putClientProperty("userobject", item);
        rbutton.setMargin(new Insets(0,0,0,0));
        ToolTipManager.sharedInstance().registerComponent(rbutton);
        bgroup.add(rbutton);
        add(rbutton);
    }

    /**
     * Returns the item of the first selected button, or null when none is selected.
     */
    private T getSelectedItem()
    {
        Object o = null;
        for(int i = 0; i < getComponentCount(); i++)
        {
            JRadioButton rbutton = (JRadioButton) getComponent(i);
            if(rbutton.isSelected())
            {
                o = rbutton.getClientProperty("userobject");
                break;
            }
        }
        return (T) o;
    }
    
    /**
     * Selects every button whose item equals the object. When nothing matches, no button stays
     * selected.
     */
    private void setSelectedItem(T object)
    {
        bgroup.clearSelection();
        for(int i = 0; i < getComponentCount(); i++)
        {
            JRadioButton rbutton = (JRadioButton) getComponent(i);
            Object userobject = rbutton.getClientProperty("userobject");
            if(userobject.equals(object))
            {
                // Inside the shared ButtonGroup, selecting a button deselects the previous one, so
                // if several items are equal only the last of them ends up selected.
                rbutton.setSelected(true);
            }
        }
    }

    @Override
    public void setValidateableObject(ValidateableObject<T> vobject)
    {
        helper.setVobject(vobject);
        setSelectedItem(vobject.getValue());
        repaint();
    }

    @Override
    public void updateValidateableValue()
    {
        if(getValidateableObject() != null)
        {
            // With nothing selected, null is written to the model.
            getValidateableObject().setValue(getSelectedItem());
        }
    }

    @Override
    public void updateContent()
    {
        if(getValidateableObject() != null)
        {
            setSelectedItem(getValidateableObject().getValue());
        }
    }
    
    public void addActionListener(ActionListener l)
    {
        actionListeners.add(l);
    }
    
    public void removeActionListener(ActionListener l)
    {
        actionListeners.remove(l);
    }
    
    @Override
    public String getToolTipText()
    {
        return helper.getToolTipText(super.getToolTipText());
    }

    class ButtonActionListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent event)
        {
            // Listeners receive this ButtonActionListener as the event source, not the clicked
            // button or the group.
            event.setSource(this);
            // The model is updated first, so the listeners that follow can already read the new
            // value.
            helper.actionPerformed(event);
            for(ActionListener l : actionListeners)
            {
                l.actionPerformed(event);
            }
        }
    }

    class RadioButton extends JRadioButton
    {
        public RadioButton(String lbl)
        {
            super(lbl);
        }
        
        
        @Override
        public String getToolTipText()
        {
            // Uses the group's own tooltip text as the default, so every button shows the same
            // tooltip as the panel.
            return helper.getToolTipText(VRadioButtonGroup.super.getToolTipText());
        }
    }

    @Override
    public List<Action> getContextMenuActions()
    {
        // A new list holding reset and clear actions is built on every call.
        List<Action> resultList = new ArrayList<>();
        ResetAction resetAction = new ResetAction(this);
        ClearAction clearAction = new ClearAction(this);
        resultList.add(resetAction);
        resultList.add(clearAction);
        return resultList;
    }

    public StringRenderer<T> getRenderer()
    {
        return renderer;
    }

    public void setRenderer(StringRenderer<T> renderer)
    {
        this.renderer = renderer;
    }
    
}
