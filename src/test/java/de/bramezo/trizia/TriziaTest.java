package de.bramezo.trizia;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TriziaTest
{
	static final CountDownLatch RAN = new CountDownLatch(1);

	public static class Runner implements Runnable
	{
		public void run()
		{
			RAN.countDown();
		}
	}

	@Test
	public void mainReadsThePluginsAndRunsTheRunners() throws Exception
	{
		Trizia.main(new String[] {"-commPort", "2600"});
		assertTrue(RAN.await(10, TimeUnit.SECONDS));
		assertEquals("2600", ExtensionManager.getArgumentValue("-commPort", null));
		assertEquals("true", ExtensionManager.getArgumentValue("-startServer", "true"));
		Plugin plugin = ExtensionManager.getPlugin("de.bramezo.application");
		assertEquals("1.0.0", plugin.getVersion());
		assertNotNull(plugin.getResource("/config/base.config"));
		assertNull(plugin.getResource("config/none.config"));
		assertTrue(ExtensionManager.getExtensionPoint("no.such.point").getExtensions().isEmpty());
	}
}
