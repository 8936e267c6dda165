package de.bramezo.util.rcp;

import java.awt.Color;

public class ColorUtilities
{
	/**
	 * The color as "#rrggbb", for HTML.
	 */
	public static String toHex(Color color)
	{
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}
}
