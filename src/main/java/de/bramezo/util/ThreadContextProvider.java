package de.bramezo.util;

/**
 * Gives the object that stands for the caller's context; sessions are kept under it.
 */
public class ThreadContextProvider
{
	private static final ThreadContextProvider INSTANCE = new ThreadContextProvider();

	public static ThreadContextProvider getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The current thread.
	 */
	public Object getThreadContext()
	{
		return Thread.currentThread();
	}
}
