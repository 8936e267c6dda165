/*
 * Runs HttpServer in-process on a free port and fetches a file over HTTP. The test writes a
 * server.xml into the working directory, which names the port and a file handler over a temporary
 * folder, then starts the server on its own thread. It waits until the port accepts connections,
 * checks status, content type and body of one file, and expects 404 for a path that climbs out of
 * the folder. The finally block stops the server and removes server.xml.
 */
package de.bramezo.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpServerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Job "Stand-alone HTTP server": run() reads server.xml from the working directory and serves
	 * the folder through FileContentHandler.
	 */
	@Test
	public void servesFileFromServerXml() throws Exception
	{
		// Binding port 0 makes the system pick a free port; the socket is closed at once so the
		// server can bind that port.
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		File dir = tmp.newFolder("www");
		// Includes a zero byte, 0xff and a CR LF pair, so any text decoding or line-ending change
		// would show up in the byte comparison.
		byte[] data = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, 13, 10};
		Files.write(new File(dir, "logo.png").toPath(), data);
		// A relative path, so the file lands in the working directory where run() reads it; that
		// is why the finally block deletes it.
		File serverXml = new File("server.xml");
		Files.writeString(serverXml.toPath(), "<?xml version=\"1.0\"?><!-- test --><httpserver port=\"" + port + "\">"
			+ "<virtualserver pattern=\".*\"><contenthandler class=\"de.bramezo.http.file.FileContentHandler\">"
			+ "<pattern regex=\".*\"/><param name=\"baseDir\" value=\"" + dir.getAbsolutePath() + "\"/>"
			+ "</contenthandler></virtualserver></httpserver>");
		HttpServer server = new HttpServer();
		// threads started from a daemon thread are daemons too, so the workers do not keep the JVM
		Thread thread = new Thread(server);
		thread.setDaemon(true);
		thread.start();
		try
		{
			// run() binds the port asynchronously, so requests sent before it listens would be
			// refused.
			waitForPort(port);
			HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/logo.png").openConnection();
			assertEquals(200, con.getResponseCode());
			assertEquals("image/png", con.getContentType());
			try (InputStream in = con.getInputStream())
			{
				assertArrayEquals(data, in.readAllBytes());
			}
			// A path with ".." in it must be refused with 404 and never resolve to a file outside
			// the base folder.
			con = (HttpURLConnection) new URL("http://localhost:" + port + "/../missing.png").openConnection();
			assertEquals(404, con.getResponseCode());
		}
		finally
		{
			server.stop();
			// Waits at most two seconds for run() to return after stop(), so a hanging server
			// cannot block the test for good.
			thread.join(2000);
			serverXml.delete();
		}
	}

	/**
	 * Tries up to 100 connections 50 ms apart, about five seconds in all; if none succeeds it
	 * returns anyway, and the next request then fails.
	 */
	private static void waitForPort(int port) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			try (Socket s = new Socket("localhost", port))
			{
				return;
			}
			catch (Exception e)
			{
				Thread.sleep(50);
			}
		}
	}
}
