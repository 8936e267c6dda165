package de.bramezo.replication;

import de.bramezo.opa.EntityEvent;
import de.bramezo.opa.EntityListener;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Counts up the localVersion of every object inserted or updated in a transaction, when the
 * transaction commits, so the replication sends it. What the replication itself stores on its
 * thread (see setReplicating) is not counted as a local change.
 */
public class PersistenceListener implements EntityListener, de.bramezo.opa.PersistenceListener
{
	private static final ThreadLocal<Boolean> replicating = new ThreadLocal<Boolean>();

	private final ThreadLocal<Set<Object>> changed = new ThreadLocal<Set<Object>>();

	/**
	 * Set by the replication while it stores data of its partner on the current thread.
	 */
	public static void setReplicating(boolean value)
	{
		replicating.set(value);
	}

	private void changed(Object entity)
	{
		if(entity instanceof Replicateable || Boolean.TRUE.equals(replicating.get()))
		{
			return;
		}
		Set<Object> set = changed.get();
		if(set == null)
		{
			set = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
			changed.set(set);
		}
		set.add(entity);
	}

	@Override
	public void beforeCommit(EntityManager em) throws PersistenceException
	{
		Set<Object> set = changed.get();
		changed.remove();
		if(set == null)
		{
			return;
		}
		for(Object entity : set)
		{
			Replicateable rep = Utilities.getReplicateable(em, entity);
			rep.increaseLocalVersion();
			em.store(rep, 0);
		}
	}

	@Override
	public void afterRollback(EntityManager em)
	{
		changed.remove();
	}

	@Override
	public void afterInsert(EntityEvent evt)
	{
		changed(evt.getEntity());
	}

	@Override
	public void afterUpdate(EntityEvent evt)
	{
		changed(evt.getEntity());
	}

	@Override
	public void beforeInsert(EntityEvent evt)
	{
	}

	@Override
	public void beforeUpdate(EntityEvent evt)
	{
	}

	@Override
	public void beforeDelete(EntityEvent evt)
	{
	}

	@Override
	public void afterDelete(EntityEvent evt)
	{
	}

	@Override
	public void beforeRebuild(EntityEvent evt)
	{
	}

	@Override
	public void afterRebuild(EntityEvent evt)
	{
	}
}
