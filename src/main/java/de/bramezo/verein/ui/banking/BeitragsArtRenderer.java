/*
 * Renders a BeitragsArt by its type name, falling back to "---" when the object is null or the
 * name is empty.
 */
package de.bramezo.verein.ui.banking;

import de.bramezo.gui.renderer.AbstractMultiRenderer;
import de.bramezo.verein.banking.BeitragsArt;

public class BeitragsArtRenderer extends AbstractMultiRenderer<BeitragsArt>
{

	@Override
	public String toString(BeitragsArt object)
	{
		String value = "---";
		if(object != null && object.getBeitragsart().isNotEmpty())
		{
			value = object.getBeitragsart().getValue();
		}
		return value;
	}

}
