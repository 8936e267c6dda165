/*
 * Swing action labelled from the localized resources; each trigger constructs DienstgradVorschlag,
 * which runs the date dialog and builds the report.
 */
package de.bramezo.verein.ui.dienstgrad;

import de.bramezo.verein.ui.Localize;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DienstgradvorschlagAction extends AbstractAction
{
	public DienstgradvorschlagAction()
	{
		super(Localize.getString("DienstgradvorschlagAction.title.text"));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		new DienstgradVorschlag();
	}
}
