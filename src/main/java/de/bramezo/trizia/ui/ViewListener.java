package de.bramezo.trizia.ui;

import java.util.EventListener;

/**
 * Told by a WorkbenchWindow about its views.
 */
public interface ViewListener extends EventListener
{
	void viewActivated(ViewEvent event);

	void viewClosed(ViewEvent event);

	void editorSaved(ViewEvent event);
}
