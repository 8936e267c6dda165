/*
 * Swing action titled from the localization bundle. Each trigger constructs a LehrgangsVorschlag,
 * which runs the date dialog and the report export inside its constructor.
 */
package de.bramezo.verein.ui.lehrgang;

import de.bramezo.verein.ui.Localize;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class LehrgangsvorschlagAction extends AbstractAction
{
	public LehrgangsvorschlagAction()
	{
		super(Localize.getString("LehrgangsvorschlagAction.title.text"));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		new LehrgangsVorschlag();
	}

}
