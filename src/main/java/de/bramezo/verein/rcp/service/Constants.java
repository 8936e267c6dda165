/*
 * Adds the plugin identifier to the inherited shared constants.
 */
package de.bramezo.verein.rcp.service;

public interface Constants extends de.bramezo.verein.Constants
{
	String PLUGIN_ID = "de.bramezo.verein.rcp.service";
}
