package de.bramezo.opa;

/**
 * Called around each row the EntityManager inserts, updates, deletes or rebuilds. Rebuild is the
 * loading of an object: beforeRebuild gets the new, still empty instance, afterRebuild the filled
 * one.
 */
public interface EntityListener
{
	void beforeInsert(EntityEvent evt);

	void afterInsert(EntityEvent evt);

	void beforeUpdate(EntityEvent evt);

	void afterUpdate(EntityEvent evt);

	void beforeDelete(EntityEvent evt);

	void afterDelete(EntityEvent evt);

	void beforeRebuild(EntityEvent evt);

	void afterRebuild(EntityEvent evt);
}
