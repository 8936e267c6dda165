package de.bramezo.trizia.ui;

import de.bramezo.util.Localizer;

public class Localize
{
	/**
	 * Looks up id in the "/localization/de.bramezo.trizia.ui" resources, with parameters passed on
	 * to Localizer.
	 */
	public final static String getString(String id, String... parameters)
	{
		return Localizer.getInstance("/localization/de.bramezo.trizia.ui").getString(id, parameters);
	}
}
