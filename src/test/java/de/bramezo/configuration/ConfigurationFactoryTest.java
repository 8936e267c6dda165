package de.bramezo.configuration;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ConfigurationFactoryTest
{
	@Test
	public void valueIsReadBackAfterANewStart() throws Exception
	{
		File file = new File("config/application.config");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[0]);
		ConfigurationFactory first = new ConfigurationFactory();
		first.init(getClass().getResource("/config/base.config"));
		first.getConfiguration("de.bramezo.trizia.ui").setString("WorkbenchWindow.width", "1024");

		ConfigurationFactory second = new ConfigurationFactory();
		second.init(getClass().getResource("/config/base.config"));
		assertEquals("1024", second.getConfiguration("de.bramezo.trizia.ui").getString("WorkbenchWindow.width"));
	}
}
