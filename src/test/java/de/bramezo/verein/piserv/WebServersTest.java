package de.bramezo.verein.piserv;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

import de.bramezo.http.HttpServer;

/**
 * The two web servers of an installation, on localhost. Both read the installation's tree from
 * the working folder, so each test makes the files it needs there and removes them afterwards.
 */
public class WebServersTest
{
	/**
	 * Job "Help server": started as de.bramezo.verein.ui.Application starts it.
	 */
	@Test
	public void helpServerAnswersAGetOfItsPage() throws Exception
	{
		File help = new File("plugins/de.bramezo.verein.ui_1.0.0/help/index.html");
		help.getParentFile().mkdirs();
		Files.copy(new File(getClass().getResource("/help/index.html").toURI()).toPath(), help.toPath(), StandardCopyOption.REPLACE_EXISTING);
		HttpServer server = new HttpServer();
		server.loadConfiguration(getClass().getResource("/config/helpconfig.xml"));
		daemon(server::startAsThread).join();
		try
		{
			assertTrue(get(9090, "/index.html").contains("<h1>Hilfe zur Vereinsverwaltung</h1>"));
		}
		finally
		{
			server.stop();
			delete(help, 4);
		}
	}

	/**
	 * Job "Web server": the platform runner with a config/webconfig.xml in the installation.
	 */
	@Test
	public void serverServesTheFilesOfTheWebApp() throws Exception
	{
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		File config = new File("config/webconfig.xml");
		File page = new File("webapp/war/index.html");
		config.getParentFile().mkdirs();
		page.getParentFile().mkdirs();
		Files.writeString(config.toPath(), "<httpserver port=\"" + port + "\"><virtualserver pattern=\".*\"/></httpserver>");
		Files.writeString(page.toPath(), "<html><body>Startseite</body></html>");
		try
		{
			daemon(new Server()).join();
			assertEquals("<html><body>Startseite</body></html>", get(port, "/index.html"));
			HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
			con.setInstanceFollowRedirects(false);
			assertEquals(302, con.getResponseCode());
			assertEquals("/index.html", con.getHeaderField("Location"));
		}
		finally
		{
			delete(config, 2);
			delete(page, 3);
		}
	}

	/**
	 * The HTTP threads started from a daemon thread are daemons too, so they do not keep the JVM.
	 */
	private static Thread daemon(Runnable runnable)
	{
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private static String get(int port, String path) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			try (Socket s = new Socket("localhost", port))
			{
				break;
			}
			catch (Exception e)
			{
				Thread.sleep(50);
			}
		}
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream())
		{
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/**
	 * Deletes the file and the folders above it, up to levels in all; a folder only while empty.
	 */
	private static void delete(File file, int levels)
	{
		for (int i = 0; i < levels && file != null; i++)
		{
			file.delete();
			file = file.getParentFile();
		}
	}
}
