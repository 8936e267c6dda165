package de.bramezo.util;

/**
 * A failure of a service call; not java.rmi.RemoteException.
 */
public class RemoteException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RemoteException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
