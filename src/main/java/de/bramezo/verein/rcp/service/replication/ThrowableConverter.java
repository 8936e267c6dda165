/*
 * Implements ParameterConverter so that both conversion directions return null for any input.
 */
package de.bramezo.verein.rcp.service.replication;

import de.bramezo.remotecall.ParameterConverter;

public class ThrowableConverter implements ParameterConverter
{
	@Override
	public Object toSerializeableObject(Object obj)
	{
		return null;
	}

	@Override
	public Object fromSerializeableObject(Object obj)
	{
		return null;
	}
}
