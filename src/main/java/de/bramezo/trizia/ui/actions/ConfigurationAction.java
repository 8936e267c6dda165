/*
 * Menu action that opens the modal configuration dialog over the active workbench window. The
 * dialog is sized to 90 percent of that window and centred on it, and the action returns only
 * after the dialog is closed.
 */
package de.bramezo.trizia.ui.actions;

import de.bramezo.trizia.ui.Workbench;
import de.bramezo.trizia.ui.configuration.ConfigurationDialog;
import de.bramezo.util.Localizer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ConfigurationAction extends AbstractAction
{
	public ConfigurationAction()
	{
		super(Localizer.getInstance("/localization/de.bramezo.trizia.ui").getString("ConfigurationAction.title.text"));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		ConfigurationDialog dlg = new ConfigurationDialog(Workbench.getInstance().getActiveWindow());
		Dimension dim = Workbench.getInstance().getActiveWindow().getSize();
		// Casting truncates, so a 1000x755 window gives a 900x679 dialog.
		dim.width = (int)( dim.width * 0.9 );
		dim.height = (int)( dim.height * 0.9 );
		dlg.setSize(dim);
		dlg.setLocationRelativeTo(Workbench.getInstance().getActiveWindow());
		dlg.setVisible(true);
	}
}
