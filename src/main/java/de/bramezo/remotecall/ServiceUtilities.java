package de.bramezo.remotecall;

import de.bramezo.configuration.ConfigurationFactory;

import java.io.IOException;

public class ServiceUtilities
{
	/**
	 * Returns a proxy of the service that calls the RemoteServer of this installation, which
	 * serves it under the interface name.
	 */
	public static <T> T getRemoteInstance(Class<T> service) throws IOException
	{
		int port = ConfigurationFactory.getInstance().getConfiguration("application").getInt("replication.listen.port", 2507);
		return new RemoteCall("localhost", port, service.getName()).createProxy(service);
	}
}
