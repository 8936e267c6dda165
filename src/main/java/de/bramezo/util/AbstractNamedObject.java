package de.bramezo.util;

import de.bramezo.log.Log;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of a fixed set of values (Geschlecht, Zahlweise, ...). Each instance made with an id and a
 * name is registered for its class, in the order made; equality is by class and id.
 */
public abstract class AbstractNamedObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final Log LOG = Log.getLogger(AbstractNamedObject.class);

	private static final Map<Class<?>, List<AbstractNamedObject>> REGISTRY = new HashMap<Class<?>, List<AbstractNamedObject>>();

	private int id;

	private String name;

	protected AbstractNamedObject()
	{
	}

	protected AbstractNamedObject(int id, String name)
	{
		this.id = id;
		this.name = name;
		synchronized (REGISTRY)
		{
			List<AbstractNamedObject> list = REGISTRY.get(getClass());
			if (list == null)
			{
				list = new ArrayList<AbstractNamedObject>();
				REGISTRY.put(getClass(), list);
			}
			list.add(this);
		}
	}

	/**
	 * The localized text of a key; getName() passes the internal name.
	 */
	protected abstract String getString(String key);

	public int getId()
	{
		return id;
	}

	/**
	 * The localized name shown to users.
	 */
	public String getName()
	{
		return getString(name);
	}

	@Override
	public String toString()
	{
		return getName();
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> getAll(Class<T> clazz)
	{
		return (List<T>) new ArrayList<AbstractNamedObject>(getRegistered(clazz));
	}

	/**
	 * Finds a value by its internal name, ignoring case; null if there is none.
	 */
	public static <T> T getByName(Class<T> clazz, String name)
	{
		for (AbstractNamedObject obj : getRegistered(clazz))
		{
			if (obj.name.equalsIgnoreCase(name))
			{
				return clazz.cast(obj);
			}
		}
		return null;
	}

	/**
	 * Finds a value by its id; null if there is none.
	 */
	public static AbstractNamedObject getById(Class<?> clazz, int id)
	{
		for (AbstractNamedObject obj : getRegistered(clazz))
		{
			if (obj.id == id)
			{
				return obj;
			}
		}
		return null;
	}

	/**
	 * The instances of a class. The class is initialized first, because its constants register
	 * themselves only then (NamedObjectConverter loads the class without initializing it).
	 */
	private static List<AbstractNamedObject> getRegistered(Class<?> clazz)
	{
		try
		{
			Class.forName(clazz.getName(), true, clazz.getClassLoader());
		}
		catch (ClassNotFoundException ex)
		{
			LOG.error("", ex);
		}
		synchronized (REGISTRY)
		{
			List<AbstractNamedObject> list = REGISTRY.get(clazz);
			return list == null ? new ArrayList<AbstractNamedObject>() : new ArrayList<AbstractNamedObject>(list);
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj != null && obj.getClass() == getClass() && ((AbstractNamedObject) obj).id == id;
	}

	@Override
	public int hashCode()
	{
		return getClass().getName().hashCode() * 31 + id;
	}

	/**
	 * A deserialized value is replaced by the registered constant with its id.
	 */
	protected Object readResolve() throws ObjectStreamException
	{
		AbstractNamedObject obj = getById(getClass(), id);
		return obj != null ? obj : this;
	}
}
