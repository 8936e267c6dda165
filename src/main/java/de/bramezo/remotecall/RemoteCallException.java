package de.bramezo.remotecall;

/**
 * A failed remote call. It is written on the stream by the server and thrown again by the client.
 */
public class RemoteCallException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RemoteCallException(String message)
	{
		super(message);
	}

	public RemoteCallException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
