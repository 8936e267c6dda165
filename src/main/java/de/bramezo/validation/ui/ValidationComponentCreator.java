/*
 * Builds the validateable input components and, when listeners were supplied, attaches a shared
 * key listener and action listener to each, so any edit can be reported to one place. The public
 * constructor leaves both listeners null; subclasses pass them through the protected constructor.
 * fillComboBox is a static helper that loads a list into either kind of combo box.
 */
package de.bramezo.validation.ui;

import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.util.List;

import javax.swing.JComboBox;

public class ValidationComponentCreator
{
    private KeyListener dirtyKeyListener;
    private ActionListener dirtyActionListener;

    public ValidationComponentCreator()
    {
    }

    /**
     * Either listener may be null; each factory method below attaches the ones that fit its
     * component type.
     */
    protected ValidationComponentCreator(KeyListener dirtyKeyListener, ActionListener dirtyActionListener)
    {
        this.dirtyKeyListener = dirtyKeyListener;
        this.dirtyActionListener = dirtyActionListener;
    }

    public VTextField createVTextField(int columns)
    {
        VTextField field = new VTextField(columns);
        // Skips registration when no key listener was supplied.
        if(dirtyKeyListener != null)
            field.addKeyListener(dirtyKeyListener);
        return field;
    }

    public VTextArea createVTextArea(int rows, int columns)
    {
        VTextArea textArea = new VTextArea(rows, columns);
        textArea.addKeyListener(dirtyKeyListener);
        return textArea;
    }

    public <T> VModifiableList<T> createVModifiableList()
    {
        VModifiableList<T> com = new VModifiableList<T>();
        com.addKeyListener(dirtyKeyListener);
        return com;
    }

    public VIntegerField createVIntegerField(int columns)
    {
        VIntegerField textField = new VIntegerField(columns);
        textField.addKeyListener(dirtyKeyListener);
        return textField;
    }

    public VDoubleField createVDoubleField(int columns)
    {
        VDoubleField textField = new VDoubleField(columns);
        textField.addKeyListener(dirtyKeyListener);
        return textField;
    }

    public VDateField createVDateField()
    {
        VDateField dateField = new VDateField();
        dateField.addKeyListener(dirtyKeyListener);
        // Date and time fields receive both the key and the action listener.
        dateField.addActionListener(dirtyActionListener);
        return dateField;
    }

    public <T> VRadioButtonGroup<T> createVRadioButtonGroup(int columns)
    {
        VRadioButtonGroup<T> vrbg = new VRadioButtonGroup<T>(columns);
        // Radio groups, check boxes and combo boxes get only the action listener.
        vrbg.addActionListener(dirtyActionListener);
        return vrbg;
    }

    public VCheckBox createVCheckBox()
    {
        VCheckBox vcb = new VCheckBox();
        vcb.addActionListener(dirtyActionListener);
        return vcb;
    }

    public <E> VComboBox<E> createVComboBox()
    {
        VComboBox<E> vcb = new VComboBox<E>();
        vcb.addActionListener(dirtyActionListener);
        return vcb;
    }

    public static void fillComboBox(JComboBox comboBox, List<?> data)
    {
        // A VComboBox takes the whole list through setData; any other combo box gets the items
        // appended one by one in list order after what it already holds. data must not be null.
        if(comboBox instanceof VComboBox)
        {
            ((VComboBox) comboBox).setData(data);
        }
        else
        {
            for(int i = 0;i < data.size();i++)
            {
                comboBox.addItem(data.get(i));
            }
        }
    }

    public VTimeField createVTimeField()
    {
        VTimeField textField = new VTimeField();
        textField.addKeyListener(dirtyKeyListener);
        textField.addActionListener(dirtyActionListener);
        return textField;
    }
}
