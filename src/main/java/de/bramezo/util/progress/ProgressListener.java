package de.bramezo.util.progress;

/**
 * Receives the progress of a task, told through ProgressUtilities. id names the task of source.
 */
public interface ProgressListener
{
	void progressStarted(Object source, String id, int min, int max, String text);

	void progressUpdate(Object source, String id, int value, String text);

	void progressFinished(Object source, String id);
}
