package de.bramezo.util.timer;

/**
 * A task run once by a TimerInterface.
 */
public interface TimerTask
{
	void execute();

	void cancel();
}
