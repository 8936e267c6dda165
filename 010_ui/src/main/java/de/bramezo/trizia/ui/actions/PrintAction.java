package de.bramezo.trizia.ui.actions;

import de.bramezo.trizia.ui.PrintableView;
import de.bramezo.trizia.ui.ViewEvent;
import de.bramezo.trizia.ui.ViewListener;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.trizia.ui.WorkbenchView;
import de.bramezo.trizia.ui.WorkbenchWindow;
import de.bramezo.util.Localizer;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Enabled only while the active view is a PrintableView that reports itself printable. The state
 * follows view events once init has registered the listener.
 */
public class PrintAction extends WorkbenchWindowAction implements ViewListener
{

	public PrintAction()
	{
		super(Localizer.getInstance("/localization/de.bramezo.trizia.ui").getString("PrintAction.text"));
		try
		{
			// If the icon cannot be read, the stack trace is printed and the action keeps its text
			// without an icon.
			putValue(SMALL_ICON, new ImageIcon(ImageIO.read(getClass().getResource("/icons/print.png"))));
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		// Starts disabled until a printable view is activated.
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		WorkbenchWindow window = Workbench.getInstance().getActiveWindow();
		WorkbenchView view = window.getActiveView();
		// Checks again at click time, because the enabled state is only updated when a view is
		// activated.
		if(view instanceof PrintableView)
		{
			PrintableView pview = (PrintableView) view;
			if(pview.isPrintable()) pview.print();
		}
	}

	@Override
	public void viewActivated(ViewEvent evt)
	{
		WorkbenchView view = evt.getView();
		if(view instanceof PrintableView)
		{
			PrintableView pview = (PrintableView) view;
			setEnabled(pview.isPrintable());
		}
		else setEnabled(false);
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
