package de.bramezo.util.service;

/**
 * The name under which RemoteLocalizer is served.
 */
public interface LocalizerService extends RemoteLocalizer
{
}
