package de.bramezo.replication;

import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;

import java.util.List;

/**
 * Access to the Replicateable of an object.
 */
public class Utilities
{
	/**
	 * Marks a root object as changed when only the records that travel with it were stored, so the
	 * replication looks at them: counts up the root's localVersion and stores its Replicateable,
	 * not the root. Runs in the caller's transaction of the default EntityManager.
	 */
	public static void markAndStore(Object root) throws PersistenceException
	{
		EntityManager em = EntityManager.getDefaultEntityManager();
		Replicateable rep = getReplicateable(em, root);
		rep.increaseLocalVersion();
		em.store(rep, 0);
	}

	/**
	 * The stored Replicateable of the entity, or a new one that is not stored yet.
	 */
	public static Replicateable getReplicateable(EntityManager em, Object entity) throws PersistenceException
	{
		return getReplicateable(em, entity.getClass(), em.getPrimaryKey(entity)[0]);
	}

	public static Replicateable getReplicateable(EntityManager em, Class<?> type, Object primaryKey) throws PersistenceException
	{
		Replicateable rep = findReplicateable(em, type.getName(), primaryKey);
		if(rep == null)
		{
			rep = new Replicateable(type, primaryKey.toString());
		}
		return rep;
	}

	/**
	 * The stored Replicateable of the object of that class and primary key, or null.
	 */
	public static Replicateable findReplicateable(EntityManager em, String type, Object primaryKey) throws PersistenceException
	{
		List<Replicateable> list = em.getByConditionAsList(Replicateable.class,
				"type=" + toSqlLiteral(type) + " AND primaryKey=" + toSqlLiteral(primaryKey), "id", 1, 0);
		return list.isEmpty() ? null : list.get(0);
	}

	private static String toSqlLiteral(Object value)
	{
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
}
