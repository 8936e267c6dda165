package de.bramezo.verein.ui.dienst;

import de.bramezo.verein.dienst.Zielgruppe;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.ui.Localize;
import de.bramezo.verein.ui.geraet.GeraetRenderer;

import java.util.List;

/**
 * Picks the devices used in a duty among the devices not deleted that are not yet listed.
 */
public class GeraeteDialog
{
	/**
	 * @param current the duty's devices; null for none
	 * @param zielgruppe the duty's target group
	 * @return the devices picked, or null when cancelled
	 */
	public static List<Geraet> showDialog(List<Geraet> current, Zielgruppe zielgruppe)
	{
		return TeilnehmerDialog.pick(Geraet.class, current, Localize.getString("geraete.text"), new GeraetRenderer());
	}
}
