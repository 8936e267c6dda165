/*
 * Binds one Swing component that implements ValidateableComponent to a ValidateableObject model
 * and keeps the two in step. Model changes arrive through attributeChanged and refresh the
 * component via updateContent. Validation results arrive through validationPerformed and only
 * trigger a repaint. User input flows the other way: keyReleased and actionPerformed call
 * updateValidateableValue while the updating flag is set, so a change notification delivered
 * during that call does not rewrite the component being edited. The helper also relays key events
 * to listeners registered with it, builds HTML tooltips from limits and the most important
 * validation result, and holds the component's context menu actions.
 */
package de.bramezo.validation.ui;

import de.bramezo.gui.DockablePanel;
import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.renderer.StringRenderer;
import de.bramezo.util.AttributeChangeEvent;
import de.bramezo.util.AttributeChangeListener;
import de.bramezo.util.rcp.ColorUtilities;
import de.bramezo.util.rcp.RCPUtilities;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidationEvent;
import de.bramezo.validation.ValidationListener;
import de.bramezo.validation.ValidationResult;
import de.bramezo.validation.ValidationResult.ValidationResultType;
import de.bramezo.validation.objects.VBoolean;
import de.bramezo.validation.objects.VDate;
import de.bramezo.validation.objects.VDouble;
import de.bramezo.validation.objects.VInteger;
import de.bramezo.validation.objects.VList;
import de.bramezo.validation.objects.VNumeric;
import de.bramezo.validation.objects.VString;
import de.bramezo.validation.plausibilities.NotNullPlausibility;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

class VObjectHelper<T extends ValidateableObject<?>> implements ValidationListener, KeyListener,
        AttributeChangeListener, ActionListener
{
    /**
     * Model currently bound, null until setVobject is called; while bound, this helper is
     * registered on it as validation and attribute listener.
     */
    private T vobject;
    /**
     * Owning component, fixed at construction; it is cast to JComponent or Component for repaints
     * and mouse registration, so it must be a Swing component.
     */
    private ValidateableComponent<?> vcomponent;
    /**
     * Listeners added through addKeyListener; every key event this helper receives is passed on to
     * them in insertion order.
     */
    private List<KeyListener> callerKeyListeners = new ArrayList<KeyListener>();
    /**
     * Diese Variable wird auf true gesetzt, wenn der aktuelle Wert im UI eingegeben/gesetzt wurde
     * und ins Model rueckgetragen wird.
     */
    private boolean updating = false;
    /**
     * A single instance shared by all helpers, and therefore by every bound component.
     */
    private static ContextMouseListener contextListener = new ContextMouseListener();
    /**
     * Per-helper action list; getContextMenuActions hands out this same list, so changes a caller
     * makes to it show up here.
     */
    private List<Action> contextActions = new ArrayList<>();
    
    /**
     * No model is bound yet; if the component is not a JComponent, the cast below throws
     * ClassCastException.
     */
    VObjectHelper(ValidateableComponent<?> vcomponent)
    {
        this.vcomponent = vcomponent;
        ((JComponent)vcomponent).addMouseListener(contextListener); //Dieser Listener sorgt für das Anzeigen des ContextMenues
    }

    public T getVobject()
    {
        return vobject;
    }

    /**
     * Moves both listener registrations from the old model to the new one, then lets the component
     * reload its content. Passing null unbinds and still calls updateContent; VTextField,
     * VTextArea and VRadioButtonGroup check for a null model there.
     */
    public void setVobject(T vobject)
    {
        // Detaching first stops the replaced model from notifying this helper.
        if(this.vobject != null)
        {
            this.vobject.removeValidationListener(this);
            this.vobject.removeAttributeChangedListener(this);
        }
        this.vobject = vobject;
        if(this.vobject != null)
        {
            this.vobject.addValidationListener(this);
            this.vobject.addAttributeChangedListener(this);
        }
        // Runs after the listeners are attached, so the component shows the new model's value.
        vcomponent.updateContent();
    }

    /**
     * A new validation result does not change the value, so repainting is enough to refresh how
     * the result is shown.
     */
    @Override
    public void validationPerformed(ValidationEvent event)
    {
        //Nur repaint.
        ((JComponent)vcomponent).repaint();
    }

    /**
     * Forwards in insertion order; the index loop reads size() on every pass, so a listener added
     * during dispatch is also reached.
     */
    @Override
    public void keyTyped(KeyEvent event)
    {
        for(int i = 0; i < callerKeyListeners.size(); i++)
        {
            KeyListener klistener = callerKeyListeners.get(i);
            klistener.keyTyped(event);
        }
    }

    /**
     * Same forwarding as keyTyped; a key press does not update the model.
     */
    @Override
    public void keyPressed(KeyEvent event)
    {
        for(int i = 0; i < callerKeyListeners.size(); i++)
        {
            KeyListener klistener = callerKeyListeners.get(i);
            klistener.keyPressed(event);
        }
    }

    /**
     * Pushes the component's current content into the model after every key release, before the
     * caller listeners see the event.
     */
    @Override
    public void keyReleased(KeyEvent event)
    {
        // While set, an attribute change the model raises during updateValidateableValue does not
        // call updateContent and so cannot overwrite the text or caret being edited.
        updating = true;
        vcomponent.updateValidateableValue();
        //Nur wenn gar keine Modifier gedrückt wurden, wird das Event verbraucht.
        if(event.getModifiers() == 0)
        {
            event.consume();
        }
        for(int i = 0; i < callerKeyListeners.size(); i++)
        {
            KeyListener klistener = callerKeyListeners.get(i);
            klistener.keyReleased(event);
        }
        // Cleared only after the forwarded listeners ran, so model changes they trigger are not
        // echoed back into the component either.
        updating = false;
    }

    /**
     * Only temporary changes and resets refresh the component; other event types are ignored here.
     */
    @Override
    public void attributeChanged(AttributeChangeEvent event)
    {
        if(AttributeChangeEvent.Type.TEMPORARY_CHANGE.equals(event.getType()) || AttributeChangeEvent.Type.RESET.equals(event.getType()))
        {
            // Swing components should only be changed on the event dispatch thread, so
            // notifications from other threads are queued with invokeLater.
            if (SwingUtilities.isEventDispatchThread())
            {
                // Skipped while this helper is itself writing the value through keyReleased or
                // actionPerformed.
                if (!updating)
                {
                    vcomponent.updateContent();
                    ((Component)vcomponent).repaint();
                }
            }
            else
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The flag is read when the queued task runs, not when the event arrived.
                        if (!updating)
                        {
                            vcomponent.updateContent();
                            ((Component)vcomponent).repaint();
                        }
                    }
                });
            }
        }
    }

    /**
     * Called, for example, by VRadioButtonGroup on a button click. It writes the value into the
     * model under the same updating guard as keyReleased, but does not forward anything.
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        updating = true;
        vcomponent.updateValidateableValue();
        updating = false;
    }

    /**
     * Demo window that binds each model type to two components, so that editing one shows the
     * change in the other through attributeChanged; each model also gets a NotNullPlausibility.
     */
    public static void main(String[] args)
    {
        RCPUtilities.initFactories();
        JFrame frame = new JFrame();
        DockablePanel panel = new DockablePanel();
        PartitionedPanel ppanel = new PartitionedPanel(3);
        panel.addTab("abc", ppanel, true);
        frame.getContentPane().add(panel);
        // Both date fields share vdate; the two listeners print its value on an action and on
        // every attribute change.
        final VDate vdate = new VDate();
        new NotNullPlausibility(vdate, "Datum darf nicht null sein");
        final VDateField field = new VDateField();
        field.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                System.out.println(vdate.getValue());
            }
        });
        vdate.addAttributeChangedListener(new AttributeChangeListener()
        {
            @Override
            public void attributeChanged(AttributeChangeEvent arg0)
            {
                System.out.println(vdate.getValue());
            }
        });
        field.setToolTipText("VDateField");
        field.setValidateableObject(vdate);
        ppanel.add(new JLabel("VDateField"));
        ppanel.add(field);
        final VDateField field2 = new VDateField();
        field2.setValidateableObject(vdate);
        ppanel.add(field2);
        
        VString vstring = new VString();
        // The limit of 10 shows up in both text fields' tooltips and caps what their
        // updateValidateableValue accepts.
        vstring.setMaxLength(10);
        frame.getContentPane().add(ppanel);
        new NotNullPlausibility(vstring, "Wert darf nicht null sein");
        VTextField textField = new VTextField(5);
        textField.setColumns(5);
        textField.setValidateableObject(vstring);
        textField.setToolTipText("HUHU");
        ppanel.add(new JLabel("VTextField"));
        ppanel.add(textField);
        VTextField textField2 = new VTextField(5);
        textField2.setColumns(10);
        textField2.setValidateableObject(vstring);
        ppanel.add(textField2);
        VInteger vint = new VInteger();
        // The maximum of 50 is added to both integer fields' tooltips by getToolTipText.
        vint.setMaxValue(50);
        new NotNullPlausibility(vint, "Wert darf nicht null sein");
        VIntegerField intField = new VIntegerField(5);
        intField.setValidateableObject(vint);
        ppanel.add(new JLabel("VIntegerField"));
        ppanel.add(intField);
        VIntegerField intField2 = new VIntegerField(5);
        intField2.setColumns(10);
        intField2.setValidateableObject(vint);
        ppanel.add(intField2);
        final VDouble vd = new VDouble();
        new NotNullPlausibility(vd, "Wert darf nicht null sein");
        VDoubleField doubleField = new VDoubleField(5);
        doubleField.setValidateableObject(vd);
        ppanel.add(new JLabel("VDoubleField"));
        ppanel.add(doubleField);
        VDoubleField doubleField2 = new VDoubleField(5);
        doubleField2.setColumns(10);
        doubleField2.setValidateableObject(vd);
        ppanel.add(doubleField2);
        
        VBoolean vb = new VBoolean();
        new NotNullPlausibility(vb, "Wert darf nicht null sein");
        VCheckBox checkBox2 = new VCheckBox();
        checkBox2.setValidateableObject(vb);
        ppanel.add(new JLabel("VCheckBox"));
        ppanel.add(checkBox2);
        VCheckBox checkBox = new VCheckBox();
        checkBox.setValidateableObject(vb);
        ppanel.add(checkBox);
        
        VString vstring2 = new VString();
        new NotNullPlausibility(vstring2, "Wert darf nicht null sein");
        VComboBox<String> combo2b = new ValidationComponentCreator().createVComboBox();
        combo2b.addItem("XYZ");
        combo2b.addItem("ABC");
        combo2b.addItem("RTF");
        // This renderer only delegates to the default one and returns itself.
        combo2b.setRenderer(new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                return this;
            }
        });
        
        
        combo2b.setValidateableObject(vstring2);
        ppanel.add(new JLabel("VComboBox"));
        ppanel.add(combo2b);
        VComboBox<String> combo2 = new VComboBox<String>();
        combo2.addItem("XYZ");
        combo2.addItem("ABC");
        combo2.addItem("RTF");
        combo2.setValidateableObject(vstring2);
        ppanel.add(combo2);

        VString vstring3 = new VString();
        new NotNullPlausibility(vstring3, "Wert darf nicht null sein");
        VRadioButtonGroup<String> radio2 = new VRadioButtonGroup<String>(1);
        radio2.setToolTipText("ICKE");
        radio2.addItem("XYZ");
        radio2.addItem("ABC");
        radio2.addItem("RTF");
        radio2.setValidateableObject(vstring3);
        ppanel.add(new JLabel("RadioButtons"));
        ppanel.add(radio2);
        VRadioButtonGroup<String> radio3 = new VRadioButtonGroup<String>(3);
        // The renderer prefixes labels with XX; it is set before addItem because a button's label
        // is computed when the button is added.
        radio3.setRenderer(new StringRenderer<String>()
        {
            @Override
            public String toString(String object)
            {
                return "XX" + object;
            }
        });
        radio3.addItem("XYZ");
        radio3.addItem("ABC");
        radio3.addItem("RTF");
        radio3.setValidateableObject(vstring3);
        ppanel.add(radio3);
        
        VList<String> vlist = new VList<>();
        new NotNullPlausibility(vlist, "Wert darf nicht null sein");
        VModifiableList<String> vm = new VModifiableList<>();
        vm.setToolTipText("VModifiableList");
        ppanel.add(new JLabel("VModifiableList"));
        ppanel.add(vm);
        vm.setValidateableObject(vlist);
        VModifiableList<String> vm2 = new VModifiableList<>();
        ppanel.add(vm2);
        vm2.setValidateableObject(vlist);
        // Every action of vm2 appends the string ABC to the shared list.
        vm2.addActionListener(new ActionListener()
        {
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                vlist.add("ABC");
            }
        });
        ppanel.add(new VTextField(10), 2, 3, 1);
        frame.pack();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }

    
    /**
     * Builds an HTML tooltip from the caller's default text, the model's limit and the message of
     * its most important validation result. Example: default Name, a VString with max length 10
     * and an ERROR with message Required gives <html>Name<BR>, then the vstring.max.tooltip text
     * for 10, a red font tag, Required and </font>. With no limit and no message the default comes
     * back unchanged, except that an empty default becomes null.
     */
    public String getToolTipText(String defaultTip)
    {
        if(vobject == null) return defaultTip;
        String tip = "";
        // A limit is added only when it differs from both Integer.MAX_VALUE and Double.MAX_VALUE,
        // which this code treats as no limit.
        if(vobject instanceof VNumeric)
        {
            VNumeric vnumeric = (VNumeric) vobject;
            if(!vnumeric.getMaxValue().equals(Integer.MAX_VALUE) && !vnumeric.getMaxValue().equals(Double.MAX_VALUE))
            {
                tip += Localize.getString("vnumeric.max.tooltip", "VALUE", vnumeric.getMaxValue() + "");
            }
        }
        else if(vobject instanceof VString)
        {
            VString vstring = (VString) vobject;
            if(vstring.getMaxLength() != Integer.MAX_VALUE)
            {
                tip += Localize.getString("vstring.max.tooltip", "VALUE", vstring.getMaxLength() + "");
            }
        }
        // The font tag is opened only when the result has a message; its colour follows the result
        // type, with FATAL and ERROR both red, WARNING a custom RGB colour, INFO blue and OK
        // green.
        ValidationResult mvResult = vobject.getMostImportantValidationResult();
        if(mvResult != null && mvResult.getMessage() != null)
        {
            if(mvResult.getType() == ValidationResultType.FATAL)
            {
                tip+="<font color='" + ColorUtilities.toHex(Color.RED) + "'>";
            }
            else if(mvResult.getType() == ValidationResultType.ERROR)
            {
                tip+="<font color='" +  ColorUtilities.toHex(Color.RED) + "'>";
            }
            else if(mvResult.getType() == ValidationResultType.WARNING)
            {
                tip+="<font color='" +  ColorUtilities.toHex(new Color(160, 130, 20)) +  "'>";
            }
            else if(mvResult.getType() == ValidationResultType.INFO)
            {
                tip+="<font color='" +  ColorUtilities.toHex(Color.BLUE) + "'>";
            }
            else if(mvResult.getType() == ValidationResultType.OK)
            {
                tip+="<font color='" +  ColorUtilities.toHex(Color.GREEN) + "'>";
            }
        }
        // tip is non-empty whenever a limit text or a coloured message prefix was added.
        if(tip.length() > 0)
        {
            // A non-null default is separated from the added text by a line break. A null default
            // still gets the <html> prefix, so that the font markup is rendered.
            if(defaultTip != null)
            {
                tip = "<BR>" + tip;
            }
            else
            {
                defaultTip = "<html>";
            }
            // Avoids a second <html> when the caller's text already starts with one.
            if(!defaultTip.startsWith("<html>"))
            {
                defaultTip = "<html>" + defaultTip;
            }
            defaultTip+=tip;
            if(mvResult != null && mvResult.getMessage() != null)
            {
                defaultTip+=mvResult.getMessage();
            }
            defaultTip+="</font>";
        }
        // An empty result becomes null, which Swing treats as no tooltip.
        if(defaultTip != null && defaultTip.length() == 0)
        {
            defaultTip = null;
        }
        return defaultTip;
    }

    /**
     * Null is ignored; the same listener may be added twice and is then called twice per event.
     */
    public void addKeyListener(KeyListener klistener)
    {
        if(klistener != null)
        {
            callerKeyListeners.add(klistener);
        }
    }

    /**
     * Removes one occurrence; an unknown or null listener leaves the list unchanged.
     */
    public void removeKeyListener(KeyListener klistener)
    {
        callerKeyListeners.remove(klistener);
    }

    /**
     * index must lie between 0 and the current count, or List.add throws
     * IndexOutOfBoundsException.
     */
    public void addContextMenuAction(Action action, int index)
    {
        contextActions.add(index, action);
    }

    public void addContextMenuAction(Action action)
    {
        contextActions.add(action);
    }

    public List<Action> getContextMenuActions()
    {
        return contextActions;
    }

}
