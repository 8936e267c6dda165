/*
 * The box starts from "birthdayAlarm.enabled" and defaults to false when the key is missing. save
 * writes the value back as the string "true" or "false". Users without admin permission see the
 * box disabled. createViews must run before save, because save reads the checkbox that createViews
 * creates.
 */
package de.bramezo.verein.ui.mitglied;

import de.bramezo.authentication.Constants;
import de.bramezo.authentication.SessionManager;
import de.bramezo.configuration.Configuration;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.SwingUtils;
import de.bramezo.trizia.ui.configuration.AbstractCommonConfiguration;
import de.bramezo.verein.ui.Localize;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * Settings page with one checkbox for the birthday alarm, kept in the "de.bramezo.verein.ui"
 * configuration.
 */
public class BirthDayAlarmConfig extends AbstractCommonConfiguration
{
	private JCheckBox enabled;
    
	public void createViews(PartitionedPanel ppanel)
	{
		enabled = new JCheckBox();
		ppanel.addSeparator(Localize.getString("birthdayAlarm.separator.text"));
		ppanel.add(new JLabel(Localize.getString("birthdayAlarm.text")));
		ppanel.add(enabled);
		final Configuration config = ConfigurationFactory.getInstance().getConfiguration("de.bramezo.verein.ui");
		enabled.setSelected(config.getBoolean("birthdayAlarm.enabled", false));
		// The box is only disabled here, so save still writes its unchanged value for these users.
		if(!SessionManager.isAccessAllowed(Constants.ADMIN_PERMISSION))
		{
			SwingUtils.setEnabledRecursive(enabled, false);
		}
	}

	public void save()
	{
		Configuration config = ConfigurationFactory.getInstance().getConfiguration("de.bramezo.verein.ui");
		config.setString("birthdayAlarm.enabled", ""+enabled.isSelected());
	}
}
