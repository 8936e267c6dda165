/*
 * Save action that tracks the active view of its window. While that view is a WorkbenchEditor, the
 * action listens to the editor's dirty state and is enabled exactly while the editor is dirty.
 * Firing it asks the window to save its active editor.
 */
package de.bramezo.trizia.ui.actions;

import de.bramezo.trizia.ui.DirtyStateListener;
import de.bramezo.trizia.ui.ViewEvent;
import de.bramezo.trizia.ui.ViewListener;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.trizia.ui.WorkbenchEditor;
import de.bramezo.trizia.ui.WorkbenchWindow;
import de.bramezo.util.Localizer;

import java.awt.event.ActionEvent;

public class SaveAction extends WorkbenchWindowAction implements ViewListener, DirtyStateListener
{
	/**
	 * Editor whose dirty-state listeners currently include this action, or null when the active
	 * view is not an editor.
	 */
	private WorkbenchEditor<?> lastEditor;
	public SaveAction()
	{
		super(Localizer.getInstance("/localization/de.bramezo.trizia.ui").getString("SAVE.text"));
		// Starts disabled: only an activated dirty editor enables it.
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		WorkbenchWindow window = Workbench.getInstance().getActiveWindow();
		window.saveActiveEditor();
	}

	@Override
	public void init(WorkbenchWindow window)
	{
		window.addViewListener(this);
	}

	@Override
	public void viewActivated(ViewEvent evt)
	{
		boolean enable = false;
		// Detaching from the previous editor first leaves only the active editor able to change
		// the enabled state.
		if(lastEditor != null)
		{
			lastEditor.removeDirtyStateListener(this);
			lastEditor = null;
		}
		if(evt.getView() instanceof WorkbenchEditor)
		{
			lastEditor = (WorkbenchEditor<?>) evt.getView();
			enable = lastEditor.isDirty();
			lastEditor.addDirtyStateListener(this);
		}

		setEnabled(enable);
	}

	@Override
	public void viewClosed(ViewEvent evt)
	{
	}

	@Override
	public void editorSaved(ViewEvent evt)
	{
		// Re-reads the tracked editor's dirty flag after a save, so the action turns off once
		// nothing is left to save.
		setEnabled(lastEditor.isDirty());
	}
	
	@Override
	public void dirtyStateChanged()
	{
		setEnabled(lastEditor.isDirty());
	}

}
