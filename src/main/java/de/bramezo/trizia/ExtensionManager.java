/*
 * Scans every "plugin.xml" the class loader can see, records one Plugin per distinct id and files
 * each "extension" child under the ExtensionPoint its "point" attribute names. The state is static
 * and shared: init rebuilds both maps and keeps the argument array, while getExtensionPoint and
 * getPlugin run init lazily on first use.
 */
package de.bramezo.trizia;

import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import de.bramezo.log.Log;

/**
 * Reads the plugin.xml of every plugin on the class path and gives their extensions by point.
 */
public class ExtensionManager
{
	private static final Log LOG = Log.getLogger(ExtensionManager.class);

	private static String[] arguments = new String[0];
	private static Map<String, Plugin> plugins;
	private static Map<String, ExtensionPoint> points;

	public static synchronized void init(String[] args)
	{
		arguments = args;
		plugins = new LinkedHashMap<String, Plugin>();
		points = new HashMap<String, ExtensionPoint>();
		try
		{
			Enumeration<URL> descriptors = ExtensionManager.class.getClassLoader().getResources("plugin.xml");
			while(descriptors.hasMoreElements())
			{
				readPlugin(descriptors.nextElement());
			}
		}
		catch(Exception e)
		{
			LOG.error("Could not read the plugins", e);
		}
	}

	private static void readPlugin(URL descriptor) throws Exception
	{
		org.dom4j.Element root = Trizia.readXml(descriptor).getRootElement();
		String id = root.attributeValue("id");
		// With a duplicate id, the first descriptor found wins and the later one's extensions are
		// ignored.
		if(plugins.containsKey(id))
			return;
		String version = root.attributeValue("version");
		// Base is the descriptor's folder, e.g. "file:/p/plugin.xml" gives "file:/p/".
		Plugin plugin = new Plugin(id, version, new URL(descriptor, "."));
		plugins.put(id, plugin);
		LOG.debug("Plugin " + id + " " + version + " at " + descriptor);
		for(Element ext : new Element(root, plugin).getChildsByName("extension"))
		{
			// Reenters ensureInit harmlessly because plugins is already set, and creates the point
			// on first mention.
			getExtensionPoint(ext.getAttribute("point")).addExtension(new Extension(ext));
		}
	}

	private static synchronized void ensureInit()
	{
		if(plugins == null)
			init(arguments);
	}

	/**
	 * Never null: an undeclared point has no extensions.
	 */
	public static synchronized ExtensionPoint getExtensionPoint(String id)
	{
		ensureInit();
		ExtensionPoint point = points.get(id);
		if(point == null)
		{
			point = new ExtensionPoint();
			points.put(id, point);
		}
		return point;
	}

	public static synchronized Plugin getPlugin(String id)
	{
		ensureInit();
		return plugins.get(id);
	}

	public static Plugin getDeclaringPlugin(Element element)
	{
		return element.getPlugin();
	}

	/**
	 * Returns the argument after the given name, or the default if it was not given.
	 */
	public static String getArgumentValue(String name, String defaultValue)
	{
		// Stops before the last slot, so {"-ws","x"} gives "x" for "-ws", but a trailing "-ws"
		// gives the default.
		for(int i = 0; i < arguments.length - 1; i++)
		{
			if(arguments[i].equals(name))
				return arguments[i + 1];
		}
		return defaultValue;
	}
}
