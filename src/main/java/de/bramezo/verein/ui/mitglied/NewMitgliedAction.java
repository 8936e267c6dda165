/*
 * Menu action that opens a fresh Mitglied in the member editor of the active window. It follows
 * the session so that it is enabled only while the logged-in user holds the write permission. init
 * must run first to register the listener.
 */
package de.bramezo.verein.ui.mitglied;

import de.bramezo.authentication.SessionEvent;
import de.bramezo.authentication.SessionListener;
import de.bramezo.authentication.SessionManager;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.trizia.ui.WorkbenchWindow;
import de.bramezo.trizia.ui.actions.WorkbenchWindowAction;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.ui.Constants;
import de.bramezo.verein.ui.Localize;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Opens the member editor on a new, empty member, marked new so that its save checks for a
 * duplicate name. Enabled by the write permission.
 */
public class NewMitgliedAction extends WorkbenchWindowAction implements SessionListener
{
	public NewMitgliedAction()
	{
		super(Localize.getString("NewMitgliedAction.title.text"));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		WorkbenchWindow window = Workbench.getActiveWindow();
		// addEditor returns the editor it opened, which is cast here; the new flag is set on that
		// editor afterwards.
		MitgliedEditor editor = (MitgliedEditor) window.addEditor(MitgliedEditor.ID, new Mitglied());
		editor.setNew(true);
	}

	@Override
	public void init(WorkbenchWindow window)
	{
		SessionManager.getInstance().addSessionListener(this);
	}

	@Override
	public void sessionStarted(SessionEvent evt)
	{
		boolean enabled = SessionManager.isAccessAllowed(Constants.WRITE_MITGLIED_PERMISSION);
		setEnabled(enabled);
		// With the permission the tooltip is cleared; without it, the tooltip says why the action
		// is disabled.
		putValue(Action.SHORT_DESCRIPTION, enabled ? null : Localize.getString("writeMitgliedPermission.missing.text"));
	}

	/**
	 * Ending a session leaves the enabled state as the last started session set it.
	 */
	@Override
	public void sessionInvalidated(SessionEvent evt)
	{
	}
}
