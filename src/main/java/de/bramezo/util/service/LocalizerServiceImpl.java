/*
 * Adds no code of its own: it offers RemoteLocalizerImpl's behaviour under the LocalizerService
 * type.
 */
package de.bramezo.util.service;

public class LocalizerServiceImpl extends RemoteLocalizerImpl implements LocalizerService
{
}
