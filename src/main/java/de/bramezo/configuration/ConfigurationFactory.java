/*
 * Singleton that builds and caches named configurations. init loads the "base" configuration from
 * a properties URL, and its keys steer how every other name is built: "config.<name>.class" picks
 * the writable front layer, "config.<name>.defaultFiles" adds classpath files, and
 * "config.<name>.stack" appends other named configurations. Each result is a StackedConfiguration,
 * cached by name, with one FileConfiguration per file URL. The factory also holds the
 * ContextProvider that AbstractConfiguration asks for context values.
 */
package de.bramezo.configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ConfigurationFactory
{
	private static ConfigurationFactory instance;

	public final static String BASE_CONFIG = "base";
	public final static String APPLICATION_CONFIG = "application";

	/**
	 * The default provider returns null for every name, so no context variants apply until another
	 * provider is set.
	 */
	private ContextProvider contextProvider = new DefaultContextProvider();

	private Map<String, Configuration> configMap = new HashMap<String, Configuration>();

	/**
	 * One FileConfiguration for each file, by its URL, shared by every stack that holds the file,
	 * so that a write through one configuration keeps the keys written through another.
	 */
	private Map<String, FileConfiguration> fileConfigMap = new HashMap<String, FileConfiguration>();

	public void init(URL baseConfigUrl) throws IOException
	{
		// The existing base configuration is reused, so repeated init calls merge files, and later
		// values override earlier ones for the same key.
		MemoryConfiguration config = (MemoryConfiguration) configMap.get(BASE_CONFIG);
		if(config == null)
		{
			config = new MemoryConfiguration();
			configMap.put(BASE_CONFIG, config);
		}
		Properties properties = new Properties();
		InputStream openStream = baseConfigUrl.openStream();
		properties.load(openStream);
		Enumeration<Object> propertyKeys = properties.keys();
		while(propertyKeys.hasMoreElements())
		{
			String key = (String) propertyKeys.nextElement();
			config.setString(key, properties.getProperty(key));
		}
	}

	public static Configuration getApplicationConfiguration()
	{
		return getInstance().getConfiguration(APPLICATION_CONFIG);
	}

	public Configuration getConfiguration(String name)
	{
		// On a miss the configuration is built and cached; if building fails, null is returned and
		// nothing is cached, so the next call tries again.
		Configuration rc = configMap.get(name);
		if(rc == null)
		{
			rc = createConfiguration(name);
		}
		return rc;
	}

	protected Configuration createConfiguration(String nameOfConfig)
	{
		Configuration rc = null;
		Configuration baseConfig = getBaseConfig();
		// Class name precedence: "config.<name>.class", then "config.defaultClass", then
		// MemoryConfiguration.
		String defaultClassName = baseConfig.getString("config.defaultClass", "de.bramezo.configuration.MemoryConfiguration");
		String className = baseConfig.getString("config." + nameOfConfig + ".class", defaultClassName);
		try
		{
			@SuppressWarnings("rawtypes")
			Class configClass = Class.forName(className);
			StackedConfiguration stack = new StackedConfiguration();
			// FileConfiguration is skipped because it needs a URL; the first file found then
			// becomes the front layer.
			if(!configClass.equals(FileConfiguration.class))
			{
				Configuration concreteConfig = (Configuration) configClass.newInstance();
				// Index 0 receives all writes from the stack, and stack order is lookup priority.
				stack.addConfiguration(concreteConfig);
			}
			
			// For "application" the list is the configured files, then
			// "config/application.xconfig", then "config/application.config".
			List<String> defaultFiles = baseConfig.getList("config." + nameOfConfig + ".defaultFiles");
			defaultFiles.add("config/" + nameOfConfig + ".xconfig");
			defaultFiles.add("config/" + nameOfConfig + ".config");
			for (String defaultFile : defaultFiles)
			{
				URL url = getClass().getClassLoader().getResource(defaultFile);
				if(url != null)
				{
					FileConfiguration concreteConfig = null;
					// Both extensions produce a properties-format FileConfiguration; .xconfig is
					// not parsed as XML here.
					if(url.getFile().endsWith(".config"))
					{
						concreteConfig = getFileConfiguration(url);
					}
					else if(url.getFile().endsWith(".xconfig"))
					{
						concreteConfig = getFileConfiguration(url);
					}
					stack.addConfiguration(concreteConfig);
				}
			}
			// Resolved against the working directory and added for every configuration name, after
			// the classpath files.
			File configFile = new File("config/" + "application.config");
			if(configFile.exists())
			{
				try
                {
	                FileConfiguration config = getFileConfiguration(configFile.toURI().toURL());
	                stack.addConfiguration(config);
                }
                catch (MalformedURLException e)
                {
                	e.printStackTrace();
                }
			}
			
			// Names are resolved through getConfiguration, so they are built recursively and
			// cached, and they sit below the file layers.
			String configList = baseConfig.getString("config." + nameOfConfig + ".stack");
			if(configList != null)
			{
				String[] list = configList.split(",");
				for (int i = 0; i < list.length; i++)
                {
	                String name = list[i];
	                Configuration configuration = getConfiguration(name);
					stack.addConfiguration(configuration);
                }
			}

			rc = stack;
			// Cached only after the whole stack is assembled.
			configMap.put(nameOfConfig, rc);
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}

		return rc;
	}

	/**
	 * The first request for a URL reads the file in the FileConfiguration constructor; later
	 * requests share that instance.
	 */
	private synchronized FileConfiguration getFileConfiguration(URL url)
	{
		FileConfiguration rc = fileConfigMap.get(url.toString());
		if(rc == null)
		{
			rc = new FileConfiguration(url);
			fileConfigMap.put(url.toString(), rc);
		}
		return rc;
	}

	/**
	 * Without init, a fresh empty configuration is returned and not stored, so every lookup falls
	 * back to its default.
	 */
	protected Configuration getBaseConfig()
	{
		Configuration rc = configMap.get(BASE_CONFIG);
		if(rc == null)
		{
			rc = new MemoryConfiguration();
		}
		return rc;
	}

	public ContextProvider getContextProvider()
	{
		return contextProvider;
	}

	public void setContextProvider(ContextProvider contextProvider)
	{
		this.contextProvider = contextProvider;
	}

	/**
	 * Created on first call unless setInstance supplied one.
	 */
	public static ConfigurationFactory getInstance()
	{
		if(instance == null)
		{
			instance = new ConfigurationFactory();
		}
		return instance;
	}

	public static void setInstance(ConfigurationFactory other)
	{
		instance = other;
	}

	class DefaultContextProvider implements ContextProvider
	{
		@Override
		public String getContextValue(String name)
		{
			return null;
		}
	}
}
