/*
 * Carries the configuration that changed as its source, together with the key and its old and new
 * values.
 */
package de.bramezo.configuration;

import java.util.EventObject;

/**
 * A value of a configuration was set.
 */
public class ConfigurationEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final String key;
	private final String oldValue;
	private final String newValue;

	public ConfigurationEvent(Configuration source, String key, String oldValue, String newValue)
	{
		super(source);
		this.key = key;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}
}
