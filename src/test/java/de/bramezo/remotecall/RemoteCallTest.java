package de.bramezo.remotecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import org.junit.Test;

public class RemoteCallTest
{
	public interface Echo
	{
		String echo(String text, int times) throws Exception;
	}

	public static class EchoImpl implements Echo
	{
		@Override
		public String echo(String text, int times)
		{
			if (times < 0)
			{
				throw new IllegalArgumentException("negative");
			}
			return text.repeat(times);
		}
	}

	/**
	 * Job "Remote call": a proxy call reaches the DefaultClientHandler's target, and an exception of
	 * the target comes back as a RemoteCallException.
	 */
	@Test
	public void proxyCallReturnsResultAndException() throws Exception
	{
		int port = freePort();
		RemoteServer server = new RemoteServer(port);
		server.registerClientHandler(Echo.class.getName(), new DefaultClientHandler(new EchoImpl()));
		server.start();
		try
		{
			Echo echo = new RemoteCall("localhost", port, Echo.class.getName()).createProxy(Echo.class);
			assertEquals("abab", echo.echo("ab", 2));
			try
			{
				echo.echo("ab", -1);
				fail("exception expected");
			}
			catch (RemoteCallException e)
			{
				assertEquals("negative", e.getCause().getMessage());
			}
			RemoteCall.dispose(echo);
		}
		finally
		{
			server.stop();
		}
	}

	/**
	 * A call to a service the server does not serve fails at once, not after the socket timeout.
	 */
	@Test(timeout = 20000)
	public void callOfAnUnknownServiceFails() throws Exception
	{
		int port = freePort();
		RemoteServer server = new RemoteServer(port);
		server.start();
		try
		{
			Echo echo = new RemoteCall("localhost", port, Echo.class.getName()).createProxy(Echo.class);
			try
			{
				echo.echo("ab", 2);
				fail("exception expected");
			}
			catch (RemoteCallException expected)
			{
			}
			RemoteCall.dispose(echo);
		}
		finally
		{
			server.stop();
		}
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}
}
