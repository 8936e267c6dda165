/*
 * Maps a context name to the current context value, or null.
 */
package de.bramezo.configuration;

public interface ContextProvider
{
	public String getContextValue(String name);
}
