package de.bramezo.replication;

import de.bramezo.util.GUID;

/**
 * The replication state of one object, found by the name of its class and its primary key.
 * localVersion counts the changes of the object here; serverVersion is the server's version of it
 * last taken or sent, syncedVersion the localVersion at that time. A client sends the object when
 * localVersion has grown past syncedVersion, and takes it when the server's version has grown past
 * serverVersion.
 */
public class Replicateable
{
	private GUID id = new GUID();

	private String type;

	private String primaryKey;

	private long localVersion;

	private long serverVersion;

	private long syncedVersion;

	public Replicateable()
	{
	}

	/**
	 * A new state counts as a change, so the object is offered to the replication partner.
	 */
	public Replicateable(Class<?> type, String primaryKey)
	{
		this.type = type.getName();
		this.primaryKey = primaryKey;
		localVersion = 1;
	}

	/**
	 * The version of the local state of the object.
	 */
	public long getReplicationVersion()
	{
		return localVersion;
	}

	public long getServerVersion()
	{
		return serverVersion;
	}

	public void setServerVersion(long serverVersion)
	{
		this.serverVersion = serverVersion;
	}

	public long getLocalVersion()
	{
		return localVersion;
	}

	public void increaseLocalVersion()
	{
		localVersion++;
	}

	public long getSyncedVersion()
	{
		return syncedVersion;
	}

	public void setSyncedVersion(long syncedVersion)
	{
		this.syncedVersion = syncedVersion;
	}
}
