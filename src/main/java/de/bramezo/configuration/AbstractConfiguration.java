/*
 * Typed accessors for int, boolean, date, array and list, all built on plain string reads and
 * writes, with subclasses supplying the raw storage through getStringInternal, setStringInternal
 * and getAllKeys. Before any read or write, a key is resolved against a context: the nearest
 * "<key>.context" entry, checked for the key and then each dotted parent, names a context. The
 * factory's ContextProvider turns that name into a value, and if it gives one, the variant
 * "<key>.context.<value>" is used. Every setString then notifies the registered listeners.
 */
package de.bramezo.configuration;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class AbstractConfiguration implements Configuration
{
    /**
     * The same format both writes and parses dates, so stored dates must be in this US default
     * date-time form to be read back.
     */
    private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US);
    
    /**
     * Listeners are notified in registration order after every setString.
     */
    private List<ConfigurationListener> listeners = new ArrayList<ConfigurationListener>();
    
    @Override
	public void addConfigurationListener(ConfigurationListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public int getInt(String key, int def)
	{
		// The default applies only when the key is absent; a present but non-numeric value makes
		// parseInt throw NumberFormatException.
		int rc = def;
		String value = getString(key);
		if(value != null)
		{
			rc = Integer.parseInt(value);
		}
		return rc;
	}
	
	@Override
	public int getInt(String key)
	{
		return getInt(key, 0);
	}
	
	@Override
	public void set(String key, Date date)
	{
		setString(key, dateFormat.format(date));
	}
	
	@Override
	public Date getDate(String key)
	{
		// Null is returned when the key is absent or the text cannot be parsed; a parse error is
		// printed, not thrown.
		Date rc = null;
		String value = getString(key);
		if(value != null)
		{
			try
			{
				rc = dateFormat.parse(value);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		return rc;
	}

	@Override
	public boolean getBoolean(String key, boolean def)
	{
		boolean rc = def;
		String value = getString(key);
		if(value != null)
		{
			// Any present value other than "true" (ignoring case), such as "yes", yields false
			// rather than the default.
			rc = Boolean.parseBoolean(value);
		}
		return rc;
	}
	
	@Override
	public boolean getBoolean(String key)
	{
		return getBoolean(key, false);
	}
	@Override
	public String getString(String key)
	{
		return getString(key, null);
	}
	
	/**
	 * Walks up the dotted key. For "a.b.c" it checks "a.b.c.context", then "a.b.context", then
	 * "a.context", and returns the first non-null value, or null.
	 */
	private String getContextName(String key)
	{
		String rc = getStringInternal(key + ".context");
		int pos = key.lastIndexOf(".");
		while(rc == null && pos >= 0)
		{
			key = key.substring(0, pos);
			rc = getStringInternal(key + ".context");
			pos = key.lastIndexOf(".");
		}
		return rc;
	}
	
	
	@Override
	public String getString(String key, String def)
	{
		// Lookup order is the context variant, then the plain key, then def. Example:
		// "db.context"="env" and the provider maps "env" to "test", so reading "db.url" first
		// tries "db.url.context.test".
		String rc = null;
		String contextName = getContextName(key);
		String contextValue = ConfigurationFactory.getInstance().getContextProvider().getContextValue(contextName);
		if(contextValue != null)
		{
			rc = getStringInternal(key + ".context." + contextValue);
		}
		if(rc == null)
		{
			rc = getStringInternal(key);
		}
		if(rc == null)
		{
			rc = def;
		}
		return rc;
	}
	
	@Override
	public void setString(String key, String value)
	{
		// The old value is looked up only when someone listens, and it is the context-resolved
		// value, as a listener would read it.
		String oldValue = null;
		String orgKey = key;
		if(listeners.size() > 0)
		{
			oldValue =  getString(key);
		}
		
		String contextName = getContextName(key);
		String contextValue = ConfigurationFactory.getInstance().getContextProvider().getContextValue(contextName);
		if(contextValue != null)
		{
			// While a context is active, the write goes to the variant key and leaves the plain
			// key unchanged.
			key += ".context." + contextValue;
		}
		setStringInternal(key, value);
		
		for(int i = 0; i < listeners.size(); i++)
		{
			// Each event carries the key as given by the caller, not the context-suffixed key that
			// was written.
			ConfigurationEvent event = new ConfigurationEvent(this, orgKey, oldValue, value);
			listeners.get(i).valueChanged(event);
		}
	}
	
	@Override
	public String[] getArray(String key)
	{
		String[] rc = null;
		String value = getString(key);
		if(value != null)
		{
			// No trimming: "a, b" splits into "a" and " b".
			rc = value.split(",");
		}
		return rc;
	}
	
	@Override
	public List<String> getList(String key)
	{
		List<String> rc = new ArrayList<String>();
		if(getArray(key) != null)
		{
			rc.addAll(Arrays.asList(getArray(key)));
		}
		return rc;
	}

	@Override
    public void set(String key, List values)
    {
	    // An empty list passes null as the value to setString.
	    if(values.size() > 0)
	    {
	    	StringBuilder stringBuilder = new StringBuilder();
	    	boolean first = true;
	    	for (Object object : values)
	    	{
	    		if(!first)
	    		{
	    			stringBuilder.append(",");
	    		}
	    		first = false;
	    		// Elements are joined as "1,2,3"; a comma inside an element is not escaped, so
	    		// reading it back yields extra entries.
	    		stringBuilder.append(object.toString());
	    	}
	    	setString(key, stringBuilder.toString());
	    }
	    else
	    {
	    	setString(key, null);
	    }
    }
	
	@Override
	public void set(String key, Object[] values)
	{
    	// Unlike the list overload, an empty array stores "" rather than null.
    	StringBuilder stringBuilder = new StringBuilder();
    	boolean first = true;
    	for (Object object : values)
    	{
    		if(!first)
    		{
    			stringBuilder.append(",");
    		}
    		first = false;
    		stringBuilder.append(object.toString());
    	}
    	setString(key, stringBuilder.toString());
	}
	
	public void copyValues(Configuration config)
	{
		List<String> allKeys = getAllKeys();
		for (String key : allKeys)
		{
			// Values are copied context-resolved and written through the target's setString, so
			// the target's own contexts and listeners apply.
			config.setString(key, getString(key));
		}
	}
}
