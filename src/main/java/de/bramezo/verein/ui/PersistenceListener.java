/*
 * Entity listener that Application registers on its entity manager. Before each insert and update
 * it stamps IModifiable entities with the current time. After a rebuild it calls initialized() on
 * InitializedObject entities. The other hooks do nothing.
 */
package de.bramezo.verein.ui;

import de.bramezo.opa.EntityEvent;
import de.bramezo.opa.EntityListener;
import de.bramezo.util.IModifiable;
import de.bramezo.util.InitializedObject;

import java.sql.Timestamp;

public class PersistenceListener implements EntityListener
{

	@Override
	public void afterRebuild(EntityEvent evt)
	{
		Object obj = evt.getEntity();
		if (obj instanceof InitializedObject)
		{
			((InitializedObject) obj).initialized();
		}
	}

	@Override
	public void beforeInsert(EntityEvent evt)
	{
		if (evt.getEntity() instanceof IModifiable)
		{
			IModifiable mod = (IModifiable) evt.getEntity();
			// Inserts and updates are stamped the same way, so the stored time marks the most
			// recent write.
			mod.setModificationTime(new Timestamp(System.currentTimeMillis()));
		}
	}

	@Override
	public void afterInsert(EntityEvent evt)
	{
		
	}

	@Override
	public void beforeUpdate(EntityEvent evt)
	{
		if (evt.getEntity() instanceof IModifiable)
		{
			IModifiable mod = (IModifiable) evt.getEntity();
			mod.setModificationTime(new Timestamp(System.currentTimeMillis()));
		}
	}

	@Override
	public void afterUpdate(EntityEvent evt)
	{
		
	}

	@Override
	public void beforeRebuild(EntityEvent evt)
	{
		
	}

	@Override
	public void afterDelete(EntityEvent evt)
	{
		
	}

	@Override
	public void beforeDelete(EntityEvent evt)
	{
		
	}
}
