package de.bramezo.verein.ui.dienst;

import de.bramezo.gui.renderer.AbstractMultiRenderer;
import de.bramezo.verein.dienst.Zielgruppe;

/**
 * Shows a target group by its name; null stands for all target groups.
 */
public class ZielgruppeRenderer extends AbstractMultiRenderer<Zielgruppe>
{
	@Override
	public String toString(Zielgruppe object)
	{
		if(object == null)
		{
			return "Alle";
		}
		return object.getName().getValue();
	}
}
