package de.bramezo.replication;

import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The replication service of an installation, served to its clients under the handler id
 * "de.bramezo.replication.RemoteReplicationServerID". A client asks for the root objects and the
 * tree of a root, takes the data objects that are newer than its copies and sends its own changes
 * with storeDataObject. Every call carries the client's SystemIdentifier; a client with another
 * replicate version is refused.
 */
public class RemoteReplicationServer implements Replicator
{
	private EntityManager em;

	private SystemIdentifier systemIdentifier;

	private Map<String, AbstractReplicationAddon> addons;

	public RemoteReplicationServer(EntityManager em, SystemIdentifier systemIdentifier)
	{
		this.em = em;
		this.systemIdentifier = systemIdentifier;
		addons = AbstractReplicationAddon.createAddons(this);
	}

	@Override
	public EntityManager getEntitymanager()
	{
		return em;
	}

	public List<SyncRootObject> getSyncRootObjects(SystemIdentifier client) throws ReplicationException
	{
		checkVersion(client);
		List<SyncRootObject> list = new ArrayList<SyncRootObject>();
		for(AbstractReplicationAddon addon : addons.values())
		{
			list.addAll(addon.getSyncRootObjects(client));
		}
		return list;
	}

	/**
	 * The root with the records that travel with it, from the addon that knows its class; null if
	 * none does.
	 */
	public SyncObject getSyncObject(SyncRootObject root, SystemIdentifier client) throws ReplicationException
	{
		checkVersion(client);
		for(AbstractReplicationAddon addon : addons.values())
		{
			SyncObject object = addon.getSyncObject(root, client);
			if(object != null)
			{
				return object;
			}
		}
		return null;
	}

	public String getDataObject(SyncObject object, SystemIdentifier client) throws ReplicationException
	{
		checkVersion(client);
		AbstractReplicationAddon addon = getAddon(object);
		return (String) addon.serializeDataObject(addon.getDataObject(object));
	}

	/**
	 * Stores an object a client changed; here it counts as a change, so the other clients take it.
	 *
	 * @return the new version of the object here
	 */
	public long storeDataObject(SyncObject object, String data, SystemIdentifier client) throws ReplicationException
	{
		checkVersion(client);
		AbstractReplicationAddon addon = getAddon(object);
		PersistenceListener.setReplicating(true);
		try
		{
			// rebuilding opens transactions of its own, left open when a reference is missing;
			// the rollback below ends them
			em.startTransaction();
			Object obj = addon.rebuildDataObject(data);
			em.store(obj, Integer.MAX_VALUE);
			Replicateable rep = Utilities.getReplicateable(em, obj);
			rep.increaseLocalVersion();
			em.store(rep, 0);
			em.closeTransaction();
			return rep.getLocalVersion();
		}
		catch(ReplicationException | PersistenceException | RuntimeException ex)
		{
			try
			{
				em.rollbackTransaction();
			}
			catch(PersistenceException ex1)
			{
				throw new ReplicationException("Unable to rollback.");
			}
			if(ex instanceof ReplicationException)
			{
				throw (ReplicationException) ex;
			}
			throw new ReplicationException("Unable to store " + object.getClassName(), ex);
		}
		finally
		{
			PersistenceListener.setReplicating(false);
		}
	}

	private AbstractReplicationAddon getAddon(SyncObject object) throws ReplicationException
	{
		AbstractReplicationAddon addon = addons.get(object.getAddonClassName());
		if(addon == null)
		{
			throw new ReplicationException("No replication addon " + object.getAddonClassName());
		}
		return addon;
	}

	private void checkVersion(SystemIdentifier client) throws ReplicationException
	{
		if(!Objects.equals(systemIdentifier.getReplicateVersion(), client.getReplicateVersion()))
		{
			throw new ReplicationException("Replicate version " + client.getReplicateVersion() + " of " + client.getIdentifier()
					+ " does not match " + systemIdentifier.getReplicateVersion());
		}
	}
}
