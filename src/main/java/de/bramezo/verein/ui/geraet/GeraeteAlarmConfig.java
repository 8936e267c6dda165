/*
 * Settings page with one checkbox bound to the "geraeteAlarm.enabled" key. createViews builds the
 * checkbox, fills it from the stored value (default false) and locks it for users without admin
 * permission. save writes the checkbox state back, so createViews must have run first.
 */
package de.bramezo.verein.ui.geraet;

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
 * Settings page with the on/off switch for the device alarm in the "de.bramezo.verein.ui"
 * configuration.
 */
public class GeraeteAlarmConfig extends AbstractCommonConfiguration
   {
   /**
    * Created in createViews and null before that call; save depends on it.
    */
   private JCheckBox enabled;
   
   @Override
   public void createViews(PartitionedPanel ppanel)
      {
      enabled = new JCheckBox();
      ppanel.addSeparator(Localize.getString("geraeteAlarm.separator.text"));
      ppanel.add(new JLabel(Localize.getString("geraeteAlarm.text")));
      ppanel.add(enabled);
      Configuration config = ConfigurationFactory.getInstance().getConfiguration("de.bramezo.verein.ui");
      enabled.setSelected(config.getBoolean("geraeteAlarm.enabled", false));
      if (!SessionManager.isAccessAllowed(Constants.ADMIN_PERMISSION))
         {
         // Non-admins see the stored value but cannot change it, so save writes back the unchanged
         // state.
         SwingUtils.setEnabledRecursive(enabled, false);
         }
      }
      
   @Override
   public void save()
      {
      Configuration config = ConfigurationFactory.getInstance().getConfiguration("de.bramezo.verein.ui");
      // Stored as the string "true" or "false", which getBoolean in createViews reads back.
      config.setString("geraeteAlarm.enabled", "" + enabled.isSelected());
      }
   }
