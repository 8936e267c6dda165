/*
 * Checks that values written through one ConfigurationFactory are read back by a second one, and
 * that an XML file configuration lists nested elements as dot-joined keys.
 */
package de.bramezo.configuration;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class ConfigurationFactoryTest
{
	@Test
	public void valuesWrittenThroughSeveralConfigurationsAreReadBackAfterANewStart() throws Exception
	{
		// An empty application.config in the working directory is written first, so both factories
		// start from the same file.
		File file = new File("config/application.config");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[0]);
		ConfigurationFactory first = new ConfigurationFactory();
		first.init(getClass().getResource("/config/base.config"));
		// both are made before either writes, as the window and the settings page do
		Configuration window = first.getConfiguration("de.bramezo.trizia.ui");
		first.getConfiguration("de.bramezo.verein.ui").setString("birthdayAlarm.enabled", "true");
		window.setString("WorkbenchWindow.width", "1024");

		ConfigurationFactory second = new ConfigurationFactory();
		second.init(getClass().getResource("/config/base.config"));
		assertEquals("1024", second.getConfiguration("de.bramezo.trizia.ui").getString("WorkbenchWindow.width"));
		// The birthday setting was written through de.bramezo.verein.ui, yet it is expected back
		// under application.
		assertTrue(second.getConfiguration("application").getBoolean("birthdayAlarm.enabled", false));
	}

	@Test
	public void xmlConfigurationListsItsNestedKeys() throws Exception
	{
		File file = File.createTempFile("config", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), "<CONFIG><port>9090</port><db><pool><size>5</size></pool></db></CONFIG>".getBytes("UTF-8"));
		XmlFileConfiguration config = new XmlFileConfiguration(file.toURI().toURL());
		// The root element is not part of a key, so the keys are port and db.pool.size rather than
		// CONFIG.port.
		assertEquals(new HashSet<String>(Arrays.asList("port", "db.pool.size")), new HashSet<String>(config.getAllKeys()));
	}
}
