/*
 * Displays objects that have a VName by the value of that name, both as list cells and through
 * toString, and shows "---" for null.
 */
package de.bramezo.validation.ui;

import de.bramezo.gui.renderer.StringRenderer;
import de.bramezo.validation.HasVName;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * A renderer for HasVName which is also an extension of StringRenderer for a toString()
 * conversion.
 * 
 * @param <T>
 */
public class VNamedObjectRenderer<T extends HasVName> extends DefaultListCellRenderer implements StringRenderer<T>
{
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus)
    {
        // The default renderer sets the colors, font and focus border, and only the text is
        // replaced afterwards. Each value must implement HasVName for the cast to succeed.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        HasVName hasn = (HasVName) value;
        if(hasn != null)
        {
            setText(hasn.getName().getValue());
        }
        else
        {
            setText("---");
        }
        return this;
    }

    public String toString(T value)
    {
        HasVName hasn = value;
        String ret = "---";
        if(hasn != null)
        {
            // Returns the name object's value, which may itself be null.
            ret = hasn.getName().getValue();
        }
        return ret;
    }
}
