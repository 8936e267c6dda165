/*
 * Print action that follows which view is active in its workbench window, enabled only while the
 * activated view is a PrintableView that reports itself printable. init registers it as a view
 * listener of the window, and from then on viewActivated drives its enabled state. Firing it looks
 * up the active view again and prints only if that view is still printable.
 */
package de.bramezo.trizia.ui.actions;

import de.bramezo.trizia.ui.PrintableView;
import de.bramezo.trizia.ui.ViewEvent;
import de.bramezo.trizia.ui.ViewListener;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.trizia.ui.WorkbenchView;
import de.bramezo.trizia.ui.WorkbenchWindow;
import de.bramezo.util.Localizer;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class PrintAction extends WorkbenchWindowAction implements ViewListener
{
	public PrintAction()
	{
		super(Localizer.getInstance("/localization/de.bramezo.trizia.ui").getString("PrintAction.text"));

		// A failure while reading the icon is only printed, so the action is still built, just
		// without an icon.
		try
		{
			URL url = getClass().getResource("/icons/print.png");
			putValue(SMALL_ICON, new ImageIcon(ImageIO.read(url)));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Stays disabled until a printable view is activated.
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		WorkbenchWindow window = Workbench.getInstance().getActiveWindow();
		WorkbenchView view = window.getActiveView();
		if (view instanceof PrintableView)
		{
			PrintableView pview = (PrintableView) view;
			if (pview.isPrintable())
			{
				pview.print();
			}
		}
	}

	@Override
	public void viewActivated(ViewEvent evt)
	{
		WorkbenchView view = evt.getView();
		if (view instanceof PrintableView)
		{
			PrintableView pview = (PrintableView) view;
			setEnabled(pview.isPrintable());
		}
		else
		{
			setEnabled(false);
		}
	}

	@Override
	public void viewClosed(ViewEvent evt)
	{
	}

	@Override
	public void editorSaved(ViewEvent evt)
	{
	}

	@Override
	public void init(WorkbenchWindow window)
	{
		window.addViewListener(this);
	}
}
