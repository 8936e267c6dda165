package de.bramezo.util.timer;

public interface TimerInterface
{
	/**
	 * Runs task.execute() once, after delay milliseconds.
	 */
	void schedule(TimerTask task, long delay);
}
