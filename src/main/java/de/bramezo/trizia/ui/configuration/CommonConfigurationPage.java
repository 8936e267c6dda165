/*
 * Builds the general settings page: two checkboxes for remembering window size and location,
 * labels showing the active window's current size and position, and one section for every config
 * element of extensions at the common-configuration extension point. Each section is instantiated
 * from its class attribute and adds its widgets to the same panel. save writes both flags, then
 * calls save on each section in creation order. The flags are loaded only in the constructor,
 * since activate does nothing.
 */
package de.bramezo.trizia.ui.configuration;

import de.bramezo.configuration.Configuration;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.gui.PartitionedPanel;
import de.bramezo.trizia.Element;
import de.bramezo.trizia.Extension;
import de.bramezo.trizia.ExtensionManager;
import de.bramezo.trizia.ExtensionPoint;
import de.bramezo.trizia.ui.Localize;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.trizia.ui.WorkbenchWindow;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class CommonConfigurationPage extends AbstractConfigurationPage
{
	private JCheckBox saveSize;
	private JCheckBox saveLocation;
	/**
	 * Sections built in createViews, kept so save can reach each one.
	 */
	private List<AbstractCommonConfiguration> commonConfigs = new ArrayList<AbstractCommonConfiguration>();

	public CommonConfigurationPage()
	{
		super();
		// Must run before the options are read, because it creates the checkboxes they set.
		createViews();
		
		Configuration options = ConfigurationFactory.getInstance().getConfiguration("de.bramezo.trizia.ui");
		// A missing key defaults to true, so size and location are remembered unless turned off.
		saveSize.setSelected( options.getBoolean("WorkbenchWindow.saveSize", true));
		saveLocation.setSelected( options.getBoolean("WorkbenchWindow.saveLocation", true));
	}

	@Override
	public String getHelpTitle()
	{
		return Localize.getString("WorkbenchConfigurationPage.title");
	}

	private void createViews()
	{
		PartitionedPanel ppanel = new PartitionedPanel(4);
		JLabel label = null;

		WorkbenchWindow window = Workbench.getInstance().getActiveWindow();

		ppanel.addSeparator(Localize.getString("WorkbenchConfigurationPage.sizeAndLocation.title"));
		{
			ppanel.add(new JLabel(Localize.getString("WorkbenchConfigurationPage.saveSize.text")));
			saveSize = new JCheckBox();
			ppanel.add(saveSize);
			Dimension dim = window.getSize();
			// A 1024x768 window puts the text 1024x768 into the size parameter of the localized
			// label.
			label = new JLabel(Localize.getString("WorkbenchConfigurationPage.currentSize.text", "size", dim.width + "x" + dim.height));
			ppanel.add(label);
			ppanel.breakRow();

			ppanel.add(new JLabel(Localize.getString("WorkbenchConfigurationPage.saveLocation.text")));
			saveLocation = new JCheckBox();
			ppanel.add(saveLocation);
			Point p = window.getLocation();
			label = new JLabel(Localize.getString("WorkbenchConfigurationPage.currentLocation.text", "position", p.x+","+p.y));
			ppanel.add(label);
		}
		add(ppanel);
		// Ends the location row so contributed sections start on a new row.
		ppanel.breakRow();
		ExtensionPoint ep = ExtensionManager.getExtensionPoint("de.bramezo.trizia.ui.configurationCommon");
		List<Extension> exts = ep.getExtensions();
		for (Extension ext : exts)
		{
			Element el = ext.getXml();
			List<Element> configs = el.getChildsByName("config");
			for (Element conf : configs)
			{
				// The config element's class attribute names the section; the instance must be an
				// AbstractCommonConfiguration or the cast throws.
				AbstractCommonConfiguration acc = (AbstractCommonConfiguration)Workbench.createObjectInstance(conf, "class");
				commonConfigs.add(acc);
				acc.createViews(ppanel);
			}
		}
	}

	@Override
	public void save()
	{
		Configuration options = ConfigurationFactory.getInstance().getConfiguration("de.bramezo.trizia.ui");

		// Stored as the strings true or false, which getBoolean in the constructor reads back.
		options.setString("WorkbenchWindow.saveSize", "" + saveSize.isSelected());
		options.setString("WorkbenchWindow.saveLocation", "" + saveLocation.isSelected());

		for (AbstractCommonConfiguration acc : commonConfigs)
		{
			acc.save();
		}
	}

	@Override
	public void activate()
	{
	}
}
