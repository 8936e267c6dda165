/*
 * Shows each exclude list in a combo box or list by the text its getName returns.
 */
package de.bramezo.verein.ui.exclude;

import de.bramezo.gui.renderer.AbstractMultiRenderer;
import de.bramezo.verein.exclude.ExcludeList;

public class ExcludeListRenderer extends AbstractMultiRenderer<ExcludeList>
{
    @Override
    public String toString(ExcludeList object)
    {
        return object.getName();
    }
}
