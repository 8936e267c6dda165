/*
 * Callback invoked after a configuration value is set.
 */
package de.bramezo.configuration;

public interface ConfigurationListener
{
	public void valueChanged(ConfigurationEvent event);
}
