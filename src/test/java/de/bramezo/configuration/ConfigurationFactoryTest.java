package de.bramezo.configuration;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ConfigurationFactoryTest
{
	@Test
	public void valuesWrittenThroughSeveralConfigurationsAreReadBackAfterANewStart() throws Exception
	{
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
		assertTrue(second.getConfiguration("application").getBoolean("birthdayAlarm.enabled", false));
	}
}
