/*
 * Runs a RemoteServer on a free local port with the LocalizerService implementation registered
 * under the interface name. It then calls the service through a client proxy: a shipped bundle
 * comes back as text, an unknown one as null.
 */
package de.bramezo.util.service;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

import de.bramezo.remotecall.RemoteCall;
import de.bramezo.remotecall.RemoteServer;

public class LocalizerServiceTest
{
	/**
	 * Job "Remote localization": the server as Application registers it, a client on localhost.
	 */
	@Test
	public void loadLocalizerGivesTheTextOfAShippedBundle() throws Exception
	{
		int port;
		// Binding to port 0 picks a free port; closing the socket frees it again for the server.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		RemoteServer server = new RemoteServer(port);
		server.registerClientHandler(LocalizerService.class.getName(), new LocalizerServiceImpl());
		server.start();
		try
		{
			// The proxy uses the same name the handler was registered under, which is how the
			// server finds it.
			LocalizerService service = new RemoteCall("localhost", port, LocalizerService.class.getName()).createProxy(LocalizerService.class);
			String text = service.loadLocalizer("/localization/de.bramezo.authentication");
			assertTrue(text, text.contains("Permission.adminPermission.text=Administration"));
			assertNull(service.loadLocalizer("/localization/no.such.bundle"));
			RemoteCall.dispose(service);
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion fails.
			server.stop();
		}
	}
}
