/*
 * A MemoryConfiguration loaded from a properties file read as UTF-8 when constructed. Each raw
 * write updates memory and then saves the full property set back to the file path of the URL.
 */
package de.bramezo.configuration;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

public class FileConfiguration extends MemoryConfiguration
{
	private URL url;

	public FileConfiguration(URL url)
	{
		this.url = url;
		try
		{
			InputStream openStream = url.openStream();
			properties.load(new InputStreamReader(openStream, "UTF-8"));
			openStream.close();
		}
		catch (IOException e)
		{
			// Any read failure surfaces as a ConfigurationException without a message.
			throw new ConfigurationException();
		}
	}

	@Override
	public void setStringInternal(String key, String value)
	{
		super.setStringInternal(key, value);
		save();
	}

	private void save()
	{
		try
		{
			// Only URLs that denote a file have a writable path; for other URLs save throws
			// ConfigurationException.
			String path = url.toURI().getPath();
			OutputStream fos = new FileOutputStream(path);
			// The whole file is rewritten on every set.
			properties.store(fos, "");
			fos.close();
		}
		catch (Exception e)
		{
			throw new ConfigurationException("Could not save FileConfiguration");
		}
	}
}
