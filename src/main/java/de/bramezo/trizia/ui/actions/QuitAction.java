/*
 * Menu action labelled from the UI localization bundle that, when fired, asks the active workbench
 * window to exit.
 */
package de.bramezo.trizia.ui.actions;

import de.bramezo.trizia.ui.Workbench;
import de.bramezo.util.Localizer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class QuitAction extends AbstractAction
{
	public QuitAction()
	{
		super(Localizer.getInstance("/localization/de.bramezo.trizia.ui").getString("QuitAction.title.text"));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		Workbench.getInstance().getActiveWindow().exit();
	}
}
