package de.bramezo.trizia.ui;

import java.awt.Component;
import java.util.EventObject;

/**
 * Sent by ETabbedPane: the entry in the tab strip and the card that it shows.
 */
public class ETabEvent extends EventObject
{
	private Component tab;
	private Component tabbedComponent;

	public ETabEvent(ETabbedPane source, Component tab, Component tabbedComponent)
	{
		super(source);
		this.tab = tab;
		this.tabbedComponent = tabbedComponent;
	}
}
