package de.bramezo.verein.ui.mitglied;

import de.bramezo.gui.renderer.AbstractMultiRenderer;
import de.bramezo.verein.objects.Status;

/**
 * Shows a status by its name, and null (no status chosen, e.g. "all") as the given text.
 */
public class StatusRenderer extends AbstractMultiRenderer<Status>
{
	private String nullText;

	public StatusRenderer(String nullText)
	{
		this.nullText = nullText;
	}

	@Override
	public String toString(Status object)
	{
		if(object == null)
		{
			return nullText;
		}
		return object.getName().getValue();
	}
}
