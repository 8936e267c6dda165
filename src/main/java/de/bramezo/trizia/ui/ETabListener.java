package de.bramezo.trizia.ui;

import java.util.EventListener;

public interface ETabListener extends EventListener
{
	void tabAdded(ETabEvent evt);

	void tabActivated(ETabEvent evt);

	void tabRemoved(ETabEvent evt);

	/**
	 * Asked when the close label of a tab is clicked; the tab stays when a listener says false.
	 */
	boolean isTabClosingAllowed(ETabEvent evt);
}
