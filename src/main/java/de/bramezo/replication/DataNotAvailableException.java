package de.bramezo.replication;

import java.io.IOException;

/**
 * A replicated object refers to an object that has not arrived here yet. Thrown by the converters
 * while rebuilding; the replication tries the object again in a later pass.
 */
public class DataNotAvailableException extends IOException
{
	private static final long serialVersionUID = 1L;

	public DataNotAvailableException(String message)
	{
		super(message);
	}
}
