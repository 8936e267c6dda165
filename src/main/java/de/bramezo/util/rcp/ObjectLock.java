package de.bramezo.util.rcp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Locks on keys (e.g. the cache key of a record). A key is held by one thread; that thread may
 * lock it again, and holds it until it has unlocked it as often. Another thread's lock waits.
 */
public class ObjectLock
{
	private static final ObjectLock INSTANCE = new ObjectLock();

	private final Map<String, Holder> locks = new HashMap<String, Holder>();

	private static class Holder
	{
		final Thread owner;

		int count;

		Holder(Thread owner)
		{
			this.owner = owner;
		}
	}

	public static ObjectLock getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Waits while another thread holds the key, then takes it.
	 */
	public synchronized void lock(String key)
	{
		Thread current = Thread.currentThread();
		boolean interrupted = false;
		Holder holder = locks.get(key);
		while (holder != null && holder.owner != current)
		{
			try
			{
				wait();
			}
			catch (InterruptedException ex)
			{
				interrupted = true;
			}
			holder = locks.get(key);
		}
		if (holder == null)
		{
			holder = new Holder(current);
			locks.put(key, holder);
		}
		holder.count++;
		if (interrupted)
		{
			current.interrupt();
		}
	}

	/**
	 * Gives back one lock of the current thread on the key; with force, frees the key whoever
	 * holds it.
	 */
	public synchronized void unlock(String key, boolean force)
	{
		Holder holder = locks.get(key);
		if (holder == null)
		{
			return;
		}
		if (force)
		{
			locks.remove(key);
		}
		else if (holder.owner == Thread.currentThread() && --holder.count <= 0)
		{
			locks.remove(key);
		}
		notifyAll();
	}

	/**
	 * Frees every key the current thread holds.
	 */
	public synchronized void unlockAllCurrentThread()
	{
		Iterator<Holder> it = locks.values().iterator();
		while (it.hasNext())
		{
			if (it.next().owner == Thread.currentThread())
			{
				it.remove();
			}
		}
		notifyAll();
	}
}
