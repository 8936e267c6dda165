package de.bramezo.replication;

import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.Element;
import de.bramezo.trizia.Extension;
import de.bramezo.trizia.ExtensionManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Brings the objects of a plugin into the replication: which root objects there are, which
 * records travel with each root, and how an object is turned into data for the partner and back.
 * The addons are declared at the extension point de.bramezo.replication.addons as
 * {@code <addon class="..."/>}; the server and the client of an installation each make their own.
 */
public abstract class AbstractReplicationAddon
{
	public static final String EXTENSION_POINT = "de.bramezo.replication.addons";

	private static final Log LOG = Log.getLogger(AbstractReplicationAddon.class);

	private Replicator replicator;

	/**
	 * A new instance of every declared addon, working with the replicator, by class name in the
	 * order declared.
	 */
	public static Map<String, AbstractReplicationAddon> createAddons(Replicator replicator)
	{
		Map<String, AbstractReplicationAddon> addons = new LinkedHashMap<String, AbstractReplicationAddon>();
		for(Extension ext : ExtensionManager.getExtensionPoint(EXTENSION_POINT).getExtensions())
		{
			for(Element el : ext.getXml().getChildsByName("addon"))
			{
				try
				{
					AbstractReplicationAddon addon = (AbstractReplicationAddon) Class.forName(el.getAttribute("class")).getDeclaredConstructor().newInstance();
					addon.setReplicator(replicator);
					addons.put(addon.getClass().getName(), addon);
				}
				catch(ReflectiveOperationException ex)
				{
					LOG.error("Unable to create the replication addon " + el.getAttribute("class"), ex);
				}
			}
		}
		return addons;
	}

	public Replicator getReplicator()
	{
		return replicator;
	}

	public void setReplicator(Replicator replicator)
	{
		this.replicator = replicator;
	}

	/**
	 * The root objects of this addon with the versions of their state here.
	 */
	public abstract List<SyncRootObject> getSyncRootObjects(SystemIdentifier systemIdentifier) throws ReplicationException;

	/**
	 * The root with the versions of its Replicateable; addons add the records that travel with it.
	 */
	public SyncObject getSyncObject(SyncRootObject root, SystemIdentifier systemIdentifier) throws ReplicationException
	{
		EntityManager em = getReplicator().getEntitymanager();
		try
		{
			em.startTransaction();
			Replicateable rep = Utilities.getReplicateable(em, Class.forName(root.getClassName()), root.getPrimaryKey());
			em.closeTransaction();
			return new SyncObject(getClass().getName(), root.getClassName(), root.getPrimaryKey(), rep.getServerVersion(), rep.getLocalVersion());
		}
		catch(PersistenceException | ClassNotFoundException ex)
		{
			try
			{
				em.rollbackTransaction();
			}
			catch(PersistenceException ex1)
			{
				throw new ReplicationException("Unable to rollback.");
			}
			throw new ReplicationException("Unable to get SyncObject of " + root.getClassName(), ex);
		}
	}

	/**
	 * Called for an object of the partner that is not here yet, before any data is taken, so
	 * objects that others refer to can be stood in for. Does nothing here.
	 */
	public void createDummyIfAllowed(SyncObject object) throws ReplicationException
	{
	}

	/**
	 * The stored object of the SyncObject.
	 */
	public abstract Object getDataObject(SyncObject object) throws ReplicationException;

	/**
	 * The data object in the form sent to the partner.
	 */
	public abstract Object serializeDataObject(Object object) throws ReplicationException;

	/**
	 * The data object from the form the partner sent.
	 */
	public abstract Object rebuildDataObject(Object object) throws ReplicationException;
}
