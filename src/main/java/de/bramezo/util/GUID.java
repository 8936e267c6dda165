package de.bramezo.util;

import java.io.Serializable;
import java.util.UUID;

/**
 * A globally unique id, made from a random java.util.UUID. The value is kept as its text in a
 * plain field, because the XMLSerializer copies objects field by field (it skips final fields and
 * cannot open the fields of java.util classes).
 */
public class GUID implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String value;

	public GUID()
	{
		value = UUID.randomUUID().toString();
	}

	private GUID(String value)
	{
		this.value = value;
	}

	public static GUID fromString(String value)
	{
		return new GUID(value);
	}

	@Override
	public String toString()
	{
		return value;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof GUID && Utilities.equals(value, ((GUID) obj).value);
	}

	@Override
	public int hashCode()
	{
		return value == null ? 0 : value.hashCode();
	}
}
