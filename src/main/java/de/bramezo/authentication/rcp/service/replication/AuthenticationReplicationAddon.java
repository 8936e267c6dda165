/*
 * Replicates the authentication data of four entity classes, listed in rootClasses.
 * getSyncRootObjects lists every stored object of these classes with its replication version and
 * the first part of its primary key. getSyncObject answers only for roots of these classes.
 * getDataObject loads an object by its class name and primary key. serializeDataObject and
 * rebuildDataObject turn the object into XML text and back, using converters for GUIDs and
 * validateable objects.
 */
package de.bramezo.authentication.rcp.service.replication;

import de.bramezo.authentication.AuthenticationContext;
import de.bramezo.authentication.Permission;
import de.bramezo.authentication.Role;
import de.bramezo.authentication.User;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.replication.AbstractReplicationAddon;
import de.bramezo.replication.Replicateable;
import de.bramezo.replication.ReplicationException;
import de.bramezo.replication.SyncObject;
import de.bramezo.replication.SyncRootObject;
import de.bramezo.replication.SystemIdentifier;
import de.bramezo.replication.Utilities;
import de.bramezo.util.GUID;
import de.bramezo.validation.AbstractValidateableObject;
import de.bramezo.xml.serializer.XMLSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Replicates the log-in data: contexts, roles with their permissions, permissions and users, so a
 * new installation that logs in at a server can log in its users locally.
 */
public class AuthenticationReplicationAddon extends AbstractReplicationAddon
{
	/**
	 * getSyncRootObjects lists the classes in this order: contexts, roles, permissions, users.
	 */
	private static final List<Class<?>> rootClasses = new ArrayList<Class<?>>();

	static
	{
		rootClasses.add(AuthenticationContext.class);
		rootClasses.add(Role.class);
		rootClasses.add(Permission.class);
		rootClasses.add(User.class);
	}

	@Override
	public List<SyncRootObject> getSyncRootObjects(SystemIdentifier systemIdentifier) throws ReplicationException
	{
		List<SyncRootObject> list = new ArrayList<SyncRootObject>();
		EntityManager em = getReplicator().getEntitymanager();
		try
		{
			em.startTransaction();
			for(Class<?> clazz : rootClasses)
			{
				// Each stored object of the class becomes one SyncRootObject, named by the class
				// and keyed by the first part of its primary key.
				for(Object obj : em.getByConditionAsList(clazz, "", 0))
				{
					Replicateable root = Utilities.getReplicateable(em, obj);
					list.add(new SyncRootObject(clazz.getName(), root.getReplicationVersion(), em.getPrimaryKey(obj)[0]));
				}
			}
			em.closeTransaction();
		}
		catch(PersistenceException ex)
		{
			rollback(em);
			throw new ReplicationException("Unable to get SyncRootObjects.", ex);
		}
		return list;
	}

	@Override
	public SyncObject getSyncObject(SyncRootObject root, SystemIdentifier systemIdentifier) throws ReplicationException
	{
		// A root whose class name is not one of rootClasses gets null here.
		for(Class<?> clazz : rootClasses)
		{
			if(clazz.getName().equals(root.getClassName()))
			{
				return super.getSyncObject(root, systemIdentifier);
			}
		}
		return null;
	}

	@Override
	public Object getDataObject(SyncObject object) throws ReplicationException
	{
		EntityManager em = getReplicator().getEntitymanager();
		try
		{
			em.startTransaction();
			// The class is found by its name; an unknown name ends in the same catch as a
			// persistence failure.
			Object data = em.getByPrimaryKey(Class.forName(object.getClassName()), Integer.MAX_VALUE, object.getPrimaryKey());
			em.closeTransaction();
			return data;
		}
		catch(PersistenceException | ClassNotFoundException ex)
		{
			rollback(em);
			throw new ReplicationException("Unable to get " + object.getClassName(), ex);
		}
	}

	@Override
	public Object serializeDataObject(Object object) throws ReplicationException
	{
		try
		{
			return getSerializer().serialize(object);
		}
		catch(IOException ex)
		{
			throw new ReplicationException("Unable to serialize object.", ex);
		}
	}

	@Override
	public Object rebuildDataObject(Object object) throws ReplicationException
	{
		try
		{
			// Expects the String produced by serializeDataObject; an object of any other type
			// fails the cast.
			return getSerializer().rebuild((String) object);
		}
		catch(IOException ex)
		{
			throw new ReplicationException("Unable to deserialize object.", ex);
		}
	}

	private XMLSerializer getSerializer()
	{
		// A new serializer on each call, with the GUID converter and the validateable-object
		// converter registered in place of the default handling for those classes.
		XMLSerializer serializer = new XMLSerializer(true);
		serializer.registerConverter(GUID.class, new GUIDConverter());
		serializer.registerConverter(AbstractValidateableObject.class, new ValidateableObjectConverter());
		return serializer;
	}

	/**
	 * If the rollback fails, this ReplicationException is thrown in place of the one the caller
	 * was about to throw.
	 */
	private static void rollback(EntityManager em) throws ReplicationException
	{
		try
		{
			em.rollbackTransaction();
		}
		catch(PersistenceException ex)
		{
			throw new ReplicationException("Unable to rollback.");
		}
	}
}
