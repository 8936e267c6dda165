/*
 * Shows an Ehrung by its name in lists and tables, or three dashes when the entry is null or its
 * name is empty.
 */
package de.bramezo.verein.ui.ehrung;

import de.bramezo.gui.renderer.AbstractMultiRenderer;
import de.bramezo.verein.ehrung.Ehrung;

public class EhrungRenderer extends AbstractMultiRenderer<Ehrung>
{
	@Override
	public String toString(Ehrung object)
	{
		String value = "---";
		if (object != null && object.getName().isNotEmpty())
		{
			value = object.getName().getValue();
		}
		return value;
	}
}
