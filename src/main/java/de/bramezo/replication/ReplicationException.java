package de.bramezo.replication;

/**
 * A replication step failed. Thrown by the addons and by the RemoteReplicationServer, whose
 * clients get it back over the remote call.
 */
public class ReplicationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ReplicationException(String message)
	{
		super(message);
	}

	public ReplicationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
