package de.bramezo.gui;

import java.util.EventListener;

public interface DockableListener extends EventListener
{
	void tabActivated(DockableEvent evt);

	/**
	 * Asked when the close button of a tab is pressed; the tab stays when any listener says false.
	 */
	boolean isTabClosingAllowed(DockableEvent evt);

	void tabAdded(DockableEvent evt);

	void tabClosing(DockableEvent evt);

	void tabClosed(DockableEvent evt);

	void tabMoved(DockableEvent evt);
}
