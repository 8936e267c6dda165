package de.bramezo.awt;

import de.bramezo.gui.SwingUtils;

import java.awt.Component;

public class AWTUtilities
{
	/**
	 * The index of c among its parent's children.
	 */
	public static int getComponentIndex(Component c)
	{
		return SwingUtils.indexOf(c.getParent(), c);
	}
}
