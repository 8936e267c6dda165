package de.bramezo.validation.ui;

/**
 * General Constants for the Application
 */

public interface Constants
{
    /**
     * The Plugin's Id. This value should be the Package- and PluginId
     */
	public static final String PLUGIN_ID = "de.bramezo.validation.ui"; //$NON-NLS-1$
}
