package de.bramezo.opa;

/**
 * Tells an EntityListener which object is stored, deleted or rebuilt from the database.
 */
public class EntityEvent
{
	private final Object entity;

	public EntityEvent(Object entity)
	{
		this.entity = entity;
	}

	public Object getEntity()
	{
		return entity;
	}
}
