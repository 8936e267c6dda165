package de.bramezo.replication;

import de.bramezo.opa.EntityManager;

/**
 * The side of a replication that runs the addons: the server of an installation or its client
 * thread. The addons read and store through its EntityManager.
 */
public interface Replicator
{
	EntityManager getEntitymanager();
}
