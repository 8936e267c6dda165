/*
 * Checks a Localizer built from a bundle path: parameters filled into a text, one shared instance
 * with or without a leading slash, a marked missing key, and lookup across all loaded bundles.
 */
package de.bramezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LocalizerTest
{
	@Test
	public void returnsTheTextOfAKeyWithItsParametersFilledIn()
	{
		Localizer loc = Localizer.getInstance("/localization/de.bramezo.util.test");
		assertEquals("Größe: 1024x768", loc.getString("size.text", "size", "1024x768"));
		assertSame(loc, Localizer.getInstance("localization/de.bramezo.util.test"));
	}

	@Test
	public void missingKeyIsMarkedAndLoadedBundlesAreSearchedGlobally()
	{
		// Loading the bundle first puts it among the bundles that getStringGlobally searches.
		Localizer.getInstance("/localization/de.bramezo.util.test");
		assertEquals("!TODO!:no.such.key", Localizer.getInstance("/localization/de.bramezo.util.test").getString("no.such.key"));
		assertEquals("überall", Localizer.getStringGlobally("global.text"));
		assertEquals("!TODO!:no.such.key", Localizer.getStringGlobally("no.such.key"));
	}
}
