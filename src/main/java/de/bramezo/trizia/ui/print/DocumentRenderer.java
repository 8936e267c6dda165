/*
 * Turns a print document into its display text, its name with each "%20" shown as a space, or
 * null.
 */
package de.bramezo.trizia.ui.print;

import de.bramezo.gui.renderer.AbstractMultiRenderer;

class DocumentRenderer extends AbstractMultiRenderer<PrintDocument>
{
    @Override
    public String toString(PrintDocument object)
    {
        String text = null;
        if (object != null && object.getName() != null)
        {
            text = object.getName().replace("%20", " ");
        }
        return text;
    }
}
