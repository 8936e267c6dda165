/*
 * Base for actions bound to a workbench window; subclasses attach to the window in init. A visible
 * flag, kept as an action property, also sets enabled and reads as true until it is set.
 */
package de.bramezo.trizia.ui.actions;

import de.bramezo.trizia.ui.WorkbenchWindow;

import javax.swing.AbstractAction;

public abstract class WorkbenchWindowAction extends AbstractAction
{
	private static final String VISIBLE = "visible";

	public WorkbenchWindowAction(String string)
	{
		super(string);
	}

	public abstract void init(WorkbenchWindow window);

	public void setVisible(boolean visible)
	{
		putValue(VISIBLE, Boolean.valueOf(visible));
		setEnabled(visible);
	}

	public boolean isVisible()
	{
		Boolean b = (Boolean) getValue(VISIBLE);
		if (b != null)
			return b;
		return true;
	}
}
