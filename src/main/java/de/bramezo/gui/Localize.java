package de.bramezo.gui;

import de.bramezo.util.Localizer;

public class Localize
{
	/**
	 * Looks key up in the "/localization/de.bramezo.gui" bundle; params are name/value pairs for
	 * its ${name} placeholders.
	 */
	public static String getString(String key, String... params)
	{
		return Localizer.getInstance("/localization/de.bramezo.gui").getString(key, params);
	}
}
