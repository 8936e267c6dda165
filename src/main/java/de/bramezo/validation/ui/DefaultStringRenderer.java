/*
 * Turns a value into text with its own toString, and returns null for a null value.
 */
package de.bramezo.validation.ui;

import de.bramezo.gui.renderer.StringRenderer;

class DefaultStringRenderer<T> implements StringRenderer<T>
{
    public String toString(T value)
    {
        if(value != null)
        {
            return value.toString();
        }
        return null;
    }
}
