/*
 * Unchecked exception raised when a configuration cannot be read or saved.
 */
package de.bramezo.configuration;

public class ConfigurationException extends RuntimeException
{
	public ConfigurationException(String msg)
	{
		super(msg);
	}

	public ConfigurationException()
	{

	}
}
