package de.bramezo.replication;

import java.io.Serializable;

/**
 * A root object offered for replication, with the version of its state on the side that offers
 * it.
 */
public class SyncRootObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String className;

	private long replicationVersion;

	private Object primaryKey;

	public SyncRootObject(String className, long replicationVersion, Object primaryKey)
	{
		this.className = className;
		this.replicationVersion = replicationVersion;
		this.primaryKey = primaryKey;
	}

	public String getClassName()
	{
		return className;
	}

	public long getReplicationVersion()
	{
		return replicationVersion;
	}

	public Object getPrimaryKey()
	{
		return primaryKey;
	}
}
