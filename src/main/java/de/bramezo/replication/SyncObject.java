package de.bramezo.replication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A root object or one of the records that travel with it, with the versions of its Replicateable
 * on the side that made it, and the records that hang under it. The addon named here handles the
 * object on both sides.
 */
public class SyncObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String addonClassName;

	private String className;

	private Object primaryKey;

	private long serverVersion;

	private long localVersion;

	private List<SyncObject> subObjects = new ArrayList<SyncObject>();

	public SyncObject(String addonClassName, String className, Object primaryKey, long serverVersion, long localVersion)
	{
		this.addonClassName = addonClassName;
		this.className = className;
		this.primaryKey = primaryKey;
		this.serverVersion = serverVersion;
		this.localVersion = localVersion;
	}

	public void addSubObject(SyncObject object)
	{
		subObjects.add(object);
	}

	public List<SyncObject> getSubObjects()
	{
		return subObjects;
	}

	public String getAddonClassName()
	{
		return addonClassName;
	}

	public String getClassName()
	{
		return className;
	}

	public Object getPrimaryKey()
	{
		return primaryKey;
	}

	public long getLocalVersion()
	{
		return localVersion;
	}
}
