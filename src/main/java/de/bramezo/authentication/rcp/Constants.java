/*
 * Extends the shared authentication constants with this plugin's own identifier.
 */
package de.bramezo.authentication.rcp;

public interface Constants extends de.bramezo.authentication.Constants
{
   String PLUGIN_ID = "de.bramezo.authentication.rcp";
}
