package de.bramezo.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import de.bramezo.application.Application;
import de.bramezo.util.Utilities;

/**
 * Asks the update location named by updateURL in update/update.settings of the installation for
 * its version.properties; a version newer than the running application is an update.
 */
public class SoftwareUpdate
{
	private File dir;

	public SoftwareUpdate(File dir)
	{
		this.dir = dir;
	}

	/**
	 * Returns the location of the update, or null if there is none.
	 */
	public URL checkForUpdate() throws Exception
	{
		Properties settings = new Properties();
		try(InputStream in = new FileInputStream(new File(dir, "update/update.settings")))
		{
			settings.load(in);
		}
		String location = settings.getProperty("updateURL");
		if(location == null)
			return null;
		URL url = new URL(location.endsWith("/") ? location : location + "/");
		Properties latest = new Properties();
		try(InputStream in = new URL(url, "version.properties").openStream())
		{
			latest.load(in);
		}
		if(Utilities.compareVersions(latest.getProperty("version"), Application.getApplicationVersion()) > 0)
			return url;
		return null;
	}
}
