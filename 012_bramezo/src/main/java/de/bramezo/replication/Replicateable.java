package de.bramezo.replication;

import de.bramezo.util.GUID;

/**
 * The replication state of one object, found by the name of its class and its primary key.
 */
public class Replicateable
{
	private GUID id = new GUID();

	private String type;

	private String primaryKey;

	private long localVersion;

	private long serverVersion;

	public Replicateable()
	{
	}

	public Replicateable(Class<?> type, String primaryKey)
	{
		this.type = type.getName();
		this.primaryKey = primaryKey;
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

	public long getLocalVersion()
	{
		return localVersion;
	}
}
