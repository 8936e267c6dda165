/*
 * init subscribes the action to session events. Each sessionStarted then checks whether the
 * write-duty permission is held and sets the enabled flag and tooltip to match, while
 * actionPerformed adds a DienstEditor for a fresh Dienst to the active window.
 */
package de.bramezo.verein.ui.dienst;

import de.bramezo.authentication.SessionEvent;
import de.bramezo.authentication.SessionListener;
import de.bramezo.authentication.SessionManager;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.trizia.ui.WorkbenchWindow;
import de.bramezo.trizia.ui.actions.WorkbenchWindowAction;
import de.bramezo.verein.dienst.Dienst;
import de.bramezo.verein.ui.Constants;
import de.bramezo.verein.ui.Localize;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Opens the duty editor on a new, empty duty. Enabled by the write permission.
 */
public class NewDienstAction extends WorkbenchWindowAction implements SessionListener
{
	public NewDienstAction()
	{
		super(Localize.getString("NewDienstAction.title.text"));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		WorkbenchWindow window = Workbench.getActiveWindow();
		window.addEditor(DienstEditor.ID, new Dienst());
	}

	@Override
	public void init(WorkbenchWindow window)
	{
		// This registration lets sessionStarted adjust the action for each new session.
		SessionManager.getInstance().addSessionListener(this);
	}

	@Override
	public void sessionStarted(SessionEvent evt)
	{
		boolean enabled = SessionManager.isAccessAllowed(Constants.WRITE_DIENST_PERMISSION);
		setEnabled(enabled);
		// A null tooltip clears the missing-permission hint once access is allowed.
		putValue(Action.SHORT_DESCRIPTION, enabled ? null : Localize.getString("writeDienstPermission.missing.text"));
	}

	@Override
	public void sessionInvalidated(SessionEvent evt)
	{
	}
}
