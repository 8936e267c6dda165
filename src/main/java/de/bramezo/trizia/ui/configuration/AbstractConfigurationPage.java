/*
 * Panel base for configuration pages, whose cancel does nothing unless overridden.
 */
package de.bramezo.trizia.ui.configuration;

import javax.swing.JPanel;

public abstract class AbstractConfigurationPage extends JPanel implements ConfigurationPage
{
	public AbstractConfigurationPage()
	{
		super();
	}

	@Override
	public void cancel()
	{
	}

}
