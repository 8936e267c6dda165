/*
 * Starts Trizia's main in a separate JVM with a trimmed class path and reads its merged output
 * from a temporary file. The output shows that the launcher plugin's Runner ran with the passed
 * -commPort and the default -startServer. The test then queries ExtensionManager in this JVM for
 * the application plugin's version, its resources and an unknown extension point.
 */
package de.bramezo.trizia;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class TriziaTest
{
	/**
	 * Started by the launcher from the plugin.xml of src/test/plugins/launcher.
	 */
	public static class Runner implements Runnable
	{
		public void run()
		{
			// Only -commPort is passed to the child JVM, so -startServer falls back to the default
			// "true".
			System.out.println("runner ran with -commPort " + ExtensionManager.getArgumentValue("-commPort", null)
					+ ", -startServer " + ExtensionManager.getArgumentValue("-startServer", "true"));
		}
	}

	@Test
	public void mainReadsThePluginsAndRunsTheRunners() throws Exception
	{
		// A launcher of its own, whose class path holds no plugin but the application's and the test's
		StringBuilder cp = new StringBuilder();
		for(String entry : System.getProperty("java.class.path").split(File.pathSeparator))
		{
			// Keeps every entry outside a plugins folder, plus the application plugin and the
			// launcher test plugin.
			if(!entry.contains("plugins") || entry.contains("de.bramezo.application_") || entry.contains("launcher"))
				cp.append(entry).append(File.pathSeparator);
		}
		File out = File.createTempFile("launcher", ".txt");
		// Errors are merged into the output, which goes to the temporary file and is read after
		// the process exits.
		Process p = new ProcessBuilder("java", "-cp", cp.toString(), Trizia.class.getName(), "-commPort", "2600")
				.redirectErrorStream(true).redirectOutput(out).start();
		assertEquals(0, p.waitFor());
		assertTrue(new String(Files.readAllBytes(out.toPath()), "UTF-8").contains("runner ran with -commPort 2600, -startServer true"));

		Plugin plugin = ExtensionManager.getPlugin("de.bramezo.application");
		assertEquals("1.0.0", plugin.getVersion());
		assertNotNull(plugin.getResource("/config/base.config"));
		assertNull(plugin.getResource("config/none.config"));
		// An unknown extension point still yields an object, with an empty list of extensions.
		assertTrue(ExtensionManager.getExtensionPoint("no.such.point").getExtensions().isEmpty());
	}
}
