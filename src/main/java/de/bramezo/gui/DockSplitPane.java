package de.bramezo.gui;

import javax.swing.JSplitPane;

/**
 * The split between two view areas of a window.
 */
public class DockSplitPane extends JSplitPane
{
	public DockSplitPane(int orientation)
	{
		super(orientation);
	}
}
