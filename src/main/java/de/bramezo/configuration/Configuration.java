/*
 * Contract for a key-value configuration: string reads with optional defaults, typed readers and
 * writers for int, boolean, date, list and array, raw access that bypasses contexts, key
 * enumeration and change listeners.
 */
package de.bramezo.configuration;

import java.util.Date;
import java.util.List;

public interface Configuration
{
	public void addConfigurationListener(ConfigurationListener listener);

	public String getString(String nameOfString);

	public String getString(String nameOfString, String defaultValue);

	public List<String> getList(String nameOfList);

	public String[] getArray(String nameOfArray);

	public int getInt(String nameOfInt);

	public int getInt(String nameOfInt, int defaultValue);

	public Date getDate(String nameOfDate);
	
	public boolean getBoolean(String nameOfBoolean);

	public boolean getBoolean(String name, boolean defaultvalue);

	public void setString(String nameOfString, String value);

	/*
	 * get the string without regarding to any contexts.
	 */
	public String getStringInternal(String nameOfString);

	/*
	 * set the string without regarding to any further configuration elements.
	 */
	public void setStringInternal(String nameOfString, String value);

	public void set(String key, List values);

	public void set(String key, Date date);

	public void set(String key, Object[] values);
	
	/**
	 * Lists the raw keys held by the implementation.
	 */
	public List<String> getAllKeys();
}
