package de.bramezo.trizia;

import java.io.InputStream;
import java.net.URL;

import de.bramezo.log.Log;

/**
 * A plugin of the installation: the class-path root that holds its plugin.xml.
 */
public class Plugin
{
	private static final Log LOG = Log.getLogger(Plugin.class);

	private final String id;
	private final String version;
	private final URL base;

	Plugin(String id, String version, URL base)
	{
		this.id = id;
		this.version = version;
		this.base = base;
	}

	public String getId()
	{
		return id;
	}

	public String getVersion()
	{
		return version;
	}

	/**
	 * Returns the URL of a file of this plugin, or null if it does not exist.
	 */
	public URL getResource(String path)
	{
		try
		{
			URL url = new URL(base, path.startsWith("/") ? path.substring(1) : path);
			InputStream in = url.openStream();
			in.close();
			return url;
		}
		catch(Exception e)
		{
			LOG.debug("Resource not found: " + base + path);
			return null;
		}
	}
}
