/*
 * Raw storage in a Properties table, shared with subclasses through the protected field.
 */
package de.bramezo.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MemoryConfiguration extends AbstractConfiguration
{
	protected Properties properties;

	public MemoryConfiguration()
	{
		properties = new Properties();
	}

	public String getStringInternal(String key)
	{
		return properties.getProperty(key);
	}

	public void setStringInternal(String key, String value)
	{
		properties.setProperty(key, value);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public List<String> getAllKeys()
	{
		// Returns a snapshot; later changes to properties do not alter it.
		return new ArrayList(properties.keySet());
	}
}
