package de.bramezo.opa;

/**
 * Called at the end of a thread's outermost transaction. beforeCommit runs inside the
 * transaction, so what it stores is committed with it.
 */
public interface PersistenceListener
{
	void beforeCommit(EntityManager em) throws PersistenceException;

	void afterRollback(EntityManager em);
}
