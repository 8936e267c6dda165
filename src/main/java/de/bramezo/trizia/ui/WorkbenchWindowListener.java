package de.bramezo.trizia.ui;

import java.awt.event.WindowEvent;
import java.util.EventListener;

/**
 * Told by WorkbenchWindow.exit: windowClosing before the window is disposed, windowClosed after.
 */
public interface WorkbenchWindowListener extends EventListener
{
	void windowClosing(WindowEvent evt);

	void windowClosed(WindowEvent evt);
}
