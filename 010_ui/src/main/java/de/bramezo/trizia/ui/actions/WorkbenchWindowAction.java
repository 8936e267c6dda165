package de.bramezo.trizia.ui.actions;

import de.bramezo.trizia.ui.WorkbenchWindow;

import javax.swing.AbstractAction;

/**
 * Actions which need to be initialized for a window
 */
public abstract class WorkbenchWindowAction extends AbstractAction
{

	public WorkbenchWindowAction(String name)
	{
		super(name);
	}

	/**
	 * Called with the window the action belongs to, so the action can hook into it.
	 */
	public abstract void init(WorkbenchWindow window);
}
