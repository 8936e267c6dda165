/*
 * Reads a java.util.logging properties file from a URL into the global LogManager. A null URL does
 * nothing, and a failure to read is printed to standard error instead of thrown.
 */
package de.bramezo.log.rcp;

import java.io.InputStream;
import java.net.URL;
import java.util.logging.LogManager;

/**
 * Configures the logging from a java.util.logging properties file.
 */
public class LogImpl
{
	public static void loadConfiguration(URL url)
	{
		if(url == null)
			return;
		try(InputStream in = url.openStream())
		{
			LogManager.getLogManager().readConfiguration(in);
		}
		catch(Exception e)
		{
			System.err.println("Could not read log configuration " + url + ": " + e);
		}
	}
}
