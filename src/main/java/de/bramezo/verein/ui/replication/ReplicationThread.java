package de.bramezo.verein.ui.replication;

import de.bramezo.application.Application;
import de.bramezo.configuration.Configuration;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.remotecall.RemoteCall;
import de.bramezo.replication.AbstractReplicationAddon;
import de.bramezo.replication.DataNotAvailableException;
import de.bramezo.replication.PersistenceListener;
import de.bramezo.replication.Replicateable;
import de.bramezo.replication.Replicator;
import de.bramezo.replication.SyncObject;
import de.bramezo.replication.SyncRootObject;
import de.bramezo.replication.SystemIdentifier;
import de.bramezo.replication.Utilities;
import de.bramezo.verein.ui.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps this installation in step with the server named in the "application" configuration
 * (replication.server.name, replication.server.port), one pass every few seconds. A pass first
 * takes the root objects the server changed since the last pass, each with the records that
 * travel with it, then sends the local changes of the roots the server has not changed meanwhile;
 * when both changed an object, the server's state wins. A pass that fails, for instance because
 * the server cannot be reached, is logged and the next pass tries again.
 */
public class ReplicationThread extends Thread implements Replicator
{
	private static final Log LOG = Log.getLogger(ReplicationThread.class);

	private static final String SERVER_ID = "de.bramezo.replication.RemoteReplicationServerID";

	private static final long INTERVAL = 10000;

	private static ReplicationThread instance;

	private Map<String, AbstractReplicationAddon> addons;

	private ReplicationThread()
	{
		super("ReplicationThread");
		setDaemon(true);
	}

	public static synchronized ReplicationThread getInstance()
	{
		if(instance == null)
		{
			instance = new ReplicationThread();
		}
		return instance;
	}

	@Override
	public EntityManager getEntitymanager()
	{
		return EntityManager.getDefaultEntityManager();
	}

	@Override
	public void run()
	{
		while(true)
		{
			replicate();
			try
			{
				sleep(INTERVAL);
			}
			catch(InterruptedException e)
			{
				return;
			}
		}
	}

	/**
	 * One pass; does nothing while no server is configured.
	 */
	public void replicate()
	{
		Configuration appConfig = ConfigurationFactory.getInstance().getConfiguration("application");
		String server = appConfig.getString(Constants.SERVER_NAME_KEY);
		if(server == null || server.trim().length() == 0)
		{
			return;
		}
		int port = appConfig.getInt(Constants.SERVER_PORT_KEY, 2507);
		if(addons == null)
		{
			addons = AbstractReplicationAddon.createAddons(this);
		}
		SystemIdentifier ident = getSystemIdentifier(appConfig);
		RemoteCall call = null;
		// what this thread stores is the server's state, not a local change
		PersistenceListener.setReplicating(true);
		try
		{
			call = new RemoteCall(server, port, SERVER_ID);
			Map<String, Long> serverVersions = pull(call, ident);
			push(call, ident, serverVersions);
		}
		catch(Exception ex)
		{
			LOG.warn("Replication with " + server + ":" + port + " failed, tried again later: " + ex + (ex.getCause() == null ? "" : ", " + ex.getCause()));
			LOG.debug("", ex);
		}
		finally
		{
			PersistenceListener.setReplicating(false);
			if(call != null)
			{
				try
				{
					call.dispose();
				}
				catch(IOException e)
				{
					LOG.debug("", e);
				}
			}
		}
	}

	/**
	 * Takes the roots the server changed since this installation last took them.
	 *
	 * @return the server's version of each of its roots
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Long> pull(RemoteCall call, SystemIdentifier ident) throws Exception
	{
		EntityManager em = getEntitymanager();
		List<SyncRootObject> roots = (List<SyncRootObject>) call.callWithTypes("getSyncRootObjects", new Class<?>[] { SystemIdentifier.class }, ident);
		Map<String, Long> serverVersions = new HashMap<String, Long>();
		List<SyncObject> changed = new ArrayList<SyncObject>();
		for(SyncRootObject root : roots)
		{
			serverVersions.put(getKey(root.getClassName(), root.getPrimaryKey()), root.getReplicationVersion());
			Replicateable rep = Utilities.findReplicateable(em, root.getClassName(), root.getPrimaryKey());
			if(rep == null || rep.getServerVersion() < root.getReplicationVersion())
			{
				SyncObject tree = (SyncObject) call.callWithTypes("getSyncObject", new Class<?>[] { SyncRootObject.class, SystemIdentifier.class }, root, ident);
				if(tree != null)
				{
					// placeholders first, so the roots taken below can refer to roots taken after them
					if(rep == null && em.getByPrimaryKey(Class.forName(tree.getClassName()), 0, tree.getPrimaryKey()) == null)
					{
						getAddon(tree).createDummyIfAllowed(tree);
					}
					changed.add(tree);
				}
			}
		}
		for(SyncObject tree : changed)
		{
			try
			{
				em.startTransaction();
				pullObject(call, tree, ident);
				em.closeTransaction();
			}
			catch(Exception ex)
			{
				rollback(em);
				log("Unable to take " + tree.getClassName() + " " + tree.getPrimaryKey(), ex);
			}
		}
		return serverVersions;
	}

	private void pullObject(RemoteCall call, SyncObject object, SystemIdentifier ident) throws Exception
	{
		EntityManager em = getEntitymanager();
		Replicateable rep = Utilities.findReplicateable(em, object.getClassName(), object.getPrimaryKey());
		if(rep == null || rep.getServerVersion() < object.getLocalVersion())
		{
			AbstractReplicationAddon addon = getAddon(object);
			Object data = call.callWithTypes("getDataObject", new Class<?>[] { SyncObject.class, SystemIdentifier.class }, object, ident);
			Object obj = addon.rebuildDataObject(data);
			em.store(obj, Integer.MAX_VALUE);
			if(rep == null)
			{
				rep = Utilities.getReplicateable(em, obj);
			}
			// a new state here, the same as the server's
			rep.increaseLocalVersion();
			rep.setServerVersion(object.getLocalVersion());
			rep.setSyncedVersion(rep.getLocalVersion());
			em.store(rep, 0);
		}
		for(SyncObject sub : object.getSubObjects())
		{
			pullObject(call, sub, ident);
		}
	}

	/**
	 * Sends the roots changed here whose state on the server is the one last taken or sent.
	 */
	private void push(RemoteCall call, SystemIdentifier ident, Map<String, Long> serverVersions) throws Exception
	{
		EntityManager em = getEntitymanager();
		for(AbstractReplicationAddon addon : addons.values())
		{
			for(SyncRootObject root : addon.getSyncRootObjects(ident))
			{
				Replicateable rep = Utilities.findReplicateable(em, root.getClassName(), root.getPrimaryKey());
				if(rep != null && rep.getLocalVersion() <= rep.getSyncedVersion())
				{
					continue;
				}
				Long serverVersion = serverVersions.get(getKey(root.getClassName(), root.getPrimaryKey()));
				if(serverVersion != null && (rep == null || rep.getServerVersion() != serverVersion))
				{
					continue;
				}
				try
				{
					pushObject(call, addon.getSyncObject(root, ident), ident);
				}
				catch(Exception ex)
				{
					log("Unable to send " + root.getClassName() + " " + root.getPrimaryKey(), ex);
				}
			}
		}
	}

	private void pushObject(RemoteCall call, SyncObject object, SystemIdentifier ident) throws Exception
	{
		EntityManager em = getEntitymanager();
		Replicateable rep = Utilities.findReplicateable(em, object.getClassName(), object.getPrimaryKey());
		Long version = null;
		if(rep == null || rep.getLocalVersion() > rep.getSyncedVersion())
		{
			AbstractReplicationAddon addon = getAddon(object);
			Object data = addon.serializeDataObject(addon.getDataObject(object));
			version = (Long) call.callWithTypes("storeDataObject", new Class<?>[] { SyncObject.class, String.class, SystemIdentifier.class }, object, data, ident);
			if(rep == null)
			{
				rep = Utilities.getReplicateable(em, Class.forName(object.getClassName()), object.getPrimaryKey());
			}
			rep.setServerVersion(version);
			em.store(rep, 0);
		}
		for(SyncObject sub : object.getSubObjects())
		{
			pushObject(call, sub, ident);
		}
		// sent only when the records under it are, so after a failure the tree is walked again
		if(version != null)
		{
			rep.setSyncedVersion(rep.getLocalVersion());
			em.store(rep, 0);
		}
	}

	private AbstractReplicationAddon getAddon(SyncObject object) throws IOException
	{
		AbstractReplicationAddon addon = addons.get(object.getAddonClassName());
		if(addon == null)
		{
			throw new IOException("No replication addon " + object.getAddonClassName());
		}
		return addon;
	}

	/**
	 * As the server makes its own: the replicate version from the configuration, else the program
	 * version cut to "major.minor".
	 */
	private SystemIdentifier getSystemIdentifier(Configuration appConfig)
	{
		SystemIdentifier ident = new SystemIdentifier();
		String version = Application.getApplicationVersion();
		ident.setVersion(version);
		String repVersion = appConfig.getString("replicateVersion");
		if((repVersion == null || repVersion.trim().length() == 0) && version != null)
		{
			repVersion = version;
			int index = repVersion.indexOf('.');
			index = repVersion.indexOf('.', index + 1);
			if(index > 0)
				repVersion = repVersion.substring(0, index);
		}
		ident.setReplicateVersion(repVersion);
		ident.setIdentifier(appConfig.getString(Application.SYSTEM_IDENTIFIER));
		return ident;
	}

	private static String getKey(String className, Object primaryKey)
	{
		return className + ":" + primaryKey;
	}

	/**
	 * A missing reference is normal while the objects arrive; it is taken in a later pass.
	 */
	private static void log(String message, Exception ex)
	{
		for(Throwable t = ex; t != null; t = t.getCause())
		{
			if(t instanceof DataNotAvailableException)
			{
				LOG.debug(message + ": " + t.getMessage());
				return;
			}
		}
		LOG.error(message, ex);
	}

	private static void rollback(EntityManager em)
	{
		try
		{
			em.rollbackTransaction();
		}
		catch(PersistenceException e)
		{
			LOG.error("", e);
		}
	}
}
