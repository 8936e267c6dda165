/*
 * Contributed settings section that adds widgets to a shared panel and later saves them.
 */
package de.bramezo.trizia.ui.configuration;

import de.bramezo.gui.PartitionedPanel;

public abstract class AbstractCommonConfiguration
{
	public abstract void createViews(PartitionedPanel ppanel);
	public abstract void save();
}
