package de.bramezo.gui;

import java.awt.Component;
import java.util.EventObject;

public class DockableEvent extends EventObject
{
	private Component tabbedComponent;

	public DockableEvent(DockablePanel source, Component tabbedComponent)
	{
		super(source);
		this.tabbedComponent = tabbedComponent;
	}

	/**
	 * The component shown by the tab, as given to DockablePanel.addTab.
	 */
	public Component getTabbedComponent()
	{
		return tabbedComponent;
	}
}
