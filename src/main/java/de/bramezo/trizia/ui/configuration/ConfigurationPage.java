package de.bramezo.trizia.ui.configuration;

public interface ConfigurationPage
{
	/** 
	 * Save all settings if changed
	 */
	void save();

	/**
	 * Update all settings from actual configuration
	 */
	void activate();
	
	/**
	 * Shown as the title above the page whenever it is selected in the dialog.
	 */
	String getHelpTitle();
	
	void cancel();
}
