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

/**
 * Options for saving the window size and location, plus sections contributed through the
 * configurationCommon extension point.
 */
public class CommonConfigurationPage extends AbstractConfigurationPage
{
	private JCheckBox saveSize;
	private JCheckBox saveLocation;
	private List<AbstractCommonConfiguration> commonConfigs = new ArrayList<AbstractCommonConfiguration>();
	
	public CommonConfigurationPage()
	{
		// The checkboxes must exist before they can be set, so the views are created first.
		createViews();
		Configuration options = ConfigurationFactory.getInstance().getConfiguration("de.bramezo.trizia.ui");
		// When nothing is stored yet, both options default to on.
		saveSize.setSelected(options.getBoolean("WorkbenchWindow.saveSize", true));
		saveLocation.setSelected(options.getBoolean("WorkbenchWindow.saveLocation", true));
	}

	/* (non-Javadoc)
	 * @see de.bramezo.trizia.ui.configuration.ConfigurationPage#getHelpTitle()
	 */
	@Override
	public String getHelpTitle()
	{
		return Localize.getString("WorkbenchConfigurationPage.title");
	}

	private void createViews()
	{
		PartitionedPanel ppanel = new PartitionedPanel(4);
		// Needs an active window, because its current size and location are shown beside the
		// checkboxes.
		WorkbenchWindow window = Workbench.getInstance().getActiveWindow();
		
		ppanel.addSeparator(Localize.getString("WorkbenchConfigurationPage.sizeAndLocation.title"));
		ppanel.add(new JLabel(Localize.getString("WorkbenchConfigurationPage.saveSize.text")));
		saveSize = new JCheckBox();
		ppanel.add(saveSize);
		Dimension dim = window.getSize();
		// For example, a window of 1024 by 768 shows "1024x768".
		JLabel label = new JLabel(Localize.getString("WorkbenchConfigurationPage.currentSize.text", "size", 
				dim.width + "x" + dim.height));
		ppanel.add(label);
		ppanel.breakRow();

		ppanel.add(new JLabel(Localize.getString("WorkbenchConfigurationPage.saveLocation.text")));
		saveLocation = new JCheckBox();
		ppanel.add(saveLocation);
		Point p = window.getLocation();
		label = new JLabel(Localize.getString("WorkbenchConfigurationPage.currentLocation.text", "position", 
				p.x + "," + p.y));
		ppanel.add(label);
		add(ppanel);
		ppanel.breakRow();
		ExtensionPoint ep = ExtensionManager.getExtensionPoint("de.bramezo.trizia.ui.configurationCommon");
		List<Extension> exts = ep.getExtensions();
		for(Extension ext : exts)
		{
			Element el = ext.getXml();
			List<Element> configs = el.getChildsByName("config");
			for(Element conf : configs)
			{
				// Each "config" child of each extension becomes one instance. It adds its own rows
				// to the same panel and is kept so that save reaches it.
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
		// Stored as the string "true" or "false", which getBoolean reads back.
		options.setString("WorkbenchWindow.saveSize", "" + saveSize.isSelected());
		options.setString("WorkbenchWindow.saveLocation", "" + saveLocation.isSelected());
		
		// Extension sections are saved after the two window options, in the order they were
		// created.
		for(AbstractCommonConfiguration acc : commonConfigs)
		{
			acc.save();
		}
	}

	@Override
	public void activate()
	{
	}

}
