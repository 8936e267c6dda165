package de.bramezo.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import de.bramezo.application.Application;
import de.bramezo.log.Log;
import de.bramezo.util.Utilities;

/**
 * Asks the update location named by updateURL in update/update.settings of the installation for
 * its version.properties; a version newer than the running application is an update.
 */
public class SoftwareUpdate
{
	private static final Log LOG = Log.getLogger(SoftwareUpdate.class);

	private File dir;

	public SoftwareUpdate(File dir)
	{
		this.dir = dir;
	}

	/**
	 * Returns the location of the update, or null if there is none or no update server answers.
	 */
	public URL checkForUpdate() throws Exception
	{
		URL url = getLocation();
		if(url == null)
			return null;
		Properties latest = new Properties();
		try(InputStream in = new URL(url, "version.properties").openStream())
		{
			latest.load(in);
		}
		catch(IOException ex)
		{
			LOG.info("No update server at " + url + ": " + ex);
			return null;
		}
		if(Utilities.compareVersions(latest.getProperty("version"), Application.getApplicationVersion()) > 0)
			return url;
		return null;
	}

	/**
	 * The update location, updateURL in update/update.settings, or null if that names none.
	 */
	URL getLocation() throws IOException
	{
		Properties settings = new Properties();
		try(InputStream in = new FileInputStream(new File(dir, "update/update.settings")))
		{
			settings.load(in);
		}
		String location = settings.getProperty("updateURL");
		if(location == null)
			return null;
		return new URL(location.endsWith("/") ? location : location + "/");
	}
}
