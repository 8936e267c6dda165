package de.bramezo.util.progress;

/**
 * Passes progress to the default listener, if one is set.
 */
public class ProgressUtilities
{
	private static volatile ProgressListener defaultListener;

	public static void setDefaultListener(ProgressListener listener)
	{
		defaultListener = listener;
	}

	public static void progressStarted(Object source, String id, int min, int max, String text)
	{
		ProgressListener listener = defaultListener;
		if (listener != null)
		{
			listener.progressStarted(source, id, min, max, text);
		}
	}

	public static void progressUpdate(Object source, String id, int value, String text)
	{
		ProgressListener listener = defaultListener;
		if (listener != null)
		{
			listener.progressUpdate(source, id, value, text);
		}
	}

	public static void progressFinished(Object source, String id)
	{
		ProgressListener listener = defaultListener;
		if (listener != null)
		{
			listener.progressFinished(source, id);
		}
	}
}
