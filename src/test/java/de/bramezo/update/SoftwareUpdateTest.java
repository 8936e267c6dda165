/*
 * Treats the working directory as the installation. setUpdateURL writes update/update.settings
 * pointing at a localhost port. The first test serves a gzipped tar from a temporary site through
 * an HttpServer and runs SoftwareUpdateRunner.main with restartCommand naming a jar whose main
 * class is Program. It then checks that the plugin file was unpacked and that the restarted
 * program left its marker file. The second test points at a port where nothing listens and expects
 * checkForUpdate to return null. tearDown removes what the tests wrote and clears the property.
 */
package de.bramezo.update;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import de.bramezo.util.rcp.RCPUtilities;

/**
 * The software update in the working directory as the installation, against an update server on
 * localhost.
 */
public class SoftwareUpdateTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Files in the working directory that the tests create; tearDown deletes them.
	 */
	private final File settings = new File("update/update.settings");

	private final File plugin = new File("plugins/test.update_2.0.0");

	private final File restarted = new File("restarted");

	/**
	 * The program that the runner starts again.
	 */
	public static class Program
	{
		public static void main(String[] args) throws Exception
		{
			// Marker file written in the restarted process's working directory, which the test
			// polls for.
			Files.write(Paths.get("restarted"), new byte[0]);
		}
	}

	@After
	public void tearDown()
	{
		settings.delete();
		// Deleting the directory succeeds only once it is empty, hence after the settings file.
		settings.getParentFile().delete();
		RCPUtilities.delete(plugin, true);
		new File("plugins").delete();
		restarted.delete();
		System.clearProperty("restartCommand");
	}

	private void setUpdateURL(int port) throws Exception
	{
		settings.getParentFile().mkdirs();
		// Turns on automatic updates and sets the update URL to the given local port.
		Files.write(settings.toPath(), ("autoupdate=true\nupdateURL=http://localhost:" + port + "\n").getBytes("ISO-8859-1"));
	}

	@Test
	public void theRunnerInstallsTheUpdateAndStartsTheProgramAgain() throws Exception
	{
		File site = folder.newFolder("site");
		try(TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(new File(site, "update.tar.gz")))))
		{
			byte[] content = "2.0.0".getBytes("UTF-8");
			// A relative path, so the entry unpacks into the installation's plugins folder, where
			// the plugin field expects it.
			TarArchiveEntry entry = new TarArchiveEntry("plugins/test.update_2.0.0/version.txt");
			entry.setSize(content.length);
			tar.putArchiveEntry(entry);
			tar.write(content);
			tar.closeArchiveEntry();
		}
		// Port 0 picks a free port, which is read back when the settings are written.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// Maps the request path to a file under the site folder; only update.tar.gz exists
			// there.
			byte[] body = Files.readAllBytes(new File(site, exchange.getRequestURI().getPath()).toPath());
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		File jar = folder.newFile("program.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Program.class.getName());
		// Points the Class-Path at the location of the test classes, so the restarted JVM can load
		// Program.
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, getClass().getProtectionDomain().getCodeSource().getLocation().toString());
		// The jar holds only the manifest.
		try(OutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest))
		{
		}
		try
		{
			setUpdateURL(server.getAddress().getPort());
			System.setProperty("restartCommand", jar.getPath());
			SoftwareUpdateRunner.main(new String[0]);
		}
		finally
		{
			// Stops the server even when the update throws.
			server.stop(0);
		}
		assertEquals("2.0.0", new String(Files.readAllBytes(new File(plugin, "version.txt").toPath()), "UTF-8"));
		// The restart runs in another process, so this polls up to 200 × 100 ms = 20 s for the
		// marker.
		for(int i = 0; i < 200 && !restarted.exists(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(restarted.exists());
	}

	@Test
	public void noUpdateWithoutAnUpdateServer() throws Exception
	{
		int port;
		// Opens and closes a socket to get a port that is free, so nothing answers there when the
		// update is checked.
		try(ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		setUpdateURL(port);
		assertNull(new SoftwareUpdate(new File(".")).checkForUpdate());
	}
}
