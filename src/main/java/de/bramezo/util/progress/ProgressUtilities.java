/*
 * Passes each progress call to the default listener first, if one is set, and then to the added
 * listeners in the order they were added. All state is static, so every caller shares one set of
 * listeners and one default.
 */
package de.bramezo.util.progress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes progress to the default listener, if one is set, and to the added listeners.
 */
public class ProgressUtilities
{
	private static volatile ProgressListener defaultListener;

	/**
	 * A CopyOnWriteArrayList lets addListener run while another thread loops over the listeners;
	 * each loop sees the list as it was when the loop began.
	 */
	private static final List<ProgressListener> listeners = new CopyOnWriteArrayList<ProgressListener>();

	/**
	 * Adds a listener told besides the default one (a progress window beside the console).
	 */
	public static void addListener(ProgressListener listener)
	{
		listeners.add(listener);
	}

	public static void setDefaultListener(ProgressListener listener)
	{
		defaultListener = listener;
	}

	public static void progressStarted(Object source, String id, int min, int max, String text)
	{
		// The default listener is read into a local once, so a concurrent setDefaultListener(null)
		// between the null check and the call cannot cause a NullPointerException.
		ProgressListener listener = defaultListener;
		if (listener != null)
		{
			listener.progressStarted(source, id, min, max, text);
		}
		for (ProgressListener l : listeners)
		{
			l.progressStarted(source, id, min, max, text);
		}
	}

	public static void progressUpdate(Object source, String id, int value, String text)
	{
		ProgressListener listener = defaultListener;
		if (listener != null)
		{
			listener.progressUpdate(source, id, value, text);
		}
		for (ProgressListener l : listeners)
		{
			l.progressUpdate(source, id, value, text);
		}
	}

	public static void progressFinished(Object source, String id)
	{
		ProgressListener listener = defaultListener;
		if (listener != null)
		{
			listener.progressFinished(source, id);
		}
		for (ProgressListener l : listeners)
		{
			l.progressFinished(source, id);
		}
	}
}
