package de.bramezo.util.timer;

import de.bramezo.log.Log;

import java.util.Timer;

public class TimerFactory
{
	private static final Log LOG = Log.getLogger(TimerFactory.class);

	private static final TimerFactory INSTANCE = new TimerFactory();

	public static TimerFactory getInstance()
	{
		return INSTANCE;
	}

	/**
	 * A timer with its own daemon thread, so it does not keep the program running.
	 */
	public TimerInterface createTimer()
	{
		return new DefaultTimer();
	}

	private static class DefaultTimer implements TimerInterface
	{
		private final Timer timer = new Timer("TimerFactory", true);

		@Override
		public void schedule(final TimerTask task, long delay)
		{
			timer.schedule(new java.util.TimerTask()
			{
				@Override
				public void run()
				{
					try
					{
						task.execute();
					}
					catch (RuntimeException ex)
					{
						// An exception would end the timer's thread, and every later schedule
						// would fail.
						LOG.error("Timer task failed", ex);
					}
				}
			}, delay);
		}
	}
}
