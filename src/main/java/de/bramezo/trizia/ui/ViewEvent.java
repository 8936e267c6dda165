package de.bramezo.trizia.ui;

import java.util.EventObject;

public class ViewEvent extends EventObject
{
	private WorkbenchView view;

	public ViewEvent(Object source, WorkbenchView view)
	{
		super(source);
		this.view = view;
	}

	/**
	 * The view that was activated, closed or saved.
	 */
	public WorkbenchView getView()
	{
		return view;
	}
}
