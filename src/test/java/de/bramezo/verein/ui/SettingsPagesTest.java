package de.bramezo.verein.ui;

import static de.bramezo.verein.ui.ClubUi.dialog;
import static de.bramezo.verein.ui.ClubUi.find;
import static de.bramezo.verein.ui.ClubUi.later;
import static de.bramezo.verein.ui.ClubUi.onEdt;
import static de.bramezo.verein.ui.ClubUi.press;
import static org.junit.Assert.*;

import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.validation.ui.VIntegerField;
import de.bramezo.validation.ui.VTextField;

import java.awt.Dialog;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTree;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The club's pages of the settings dialog on a new database.
 */
public class SettingsPagesTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ClubUi ui;

	@After
	public void tearDown() throws Exception
	{
		ui.close();
	}

	private Dialog openSettings() throws Exception
	{
		later(() -> ui.window.getAction("configuration").actionPerformed(null));
		return dialog();
	}

	private static void showPage(Dialog settings, String name) throws Exception
	{
		JTree tree = find(settings, JTree.class).get(0);
		onEdt(() ->
		{
			for (int row = 0; row < tree.getRowCount(); row++)
			{
				if (name.equals(tree.getPathForRow(row).getLastPathComponent().toString()))
				{
					tree.setSelectionRow(row);
					return null;
				}
			}
			throw new AssertionError("no page " + name);
		});
	}

	private static void type(VTextField field, String text) throws Exception
	{
		onEdt(() ->
		{
			field.setText(text);
			field.updateValidateableValue();
			return null;
		});
	}

	/**
	 * Job "Settings pages": an inspection type, the club's name and the birthday alarm switch are
	 * saved by OK and shown again when the settings are read anew.
	 */
	@Test
	public void settingsAreSavedAndShownAgain() throws Exception
	{
		ui = new ClubUi(folder.getRoot());
		Dialog settings = openSettings();
		showPage(settings, "Prüfungstypen");
		later(() -> find(settings, javax.swing.JButton.class).stream().filter(b -> "+".equals(b.getText())).findFirst().get().doClick());
		Dialog typ = dialog(settings);
		type(find(typ, VTextField.class).get(0), "TÜV");
		VIntegerField interval = find(typ, VIntegerField.class).get(0);
		onEdt(() ->
		{
			interval.setText("24");
			interval.updateValidateableValue();
			return null;
		});
		press("OK");
		showPage(settings, "Verein");
		type(find(settings, VTextField.class).get(0), "FF Musterstadt");
		showPage(settings, "Allgemein");
		onEdt(() ->
		{
			find(settings, JCheckBox.class).get(2).doClick();
			return null;
		});
		press("OK");

		ConfigurationFactory.setInstance(new ConfigurationFactory());
		ConfigurationFactory.getInstance().init(ClubUi.class.getResource("/config/base.config"));
		assertTrue(ConfigurationFactory.getInstance().getConfiguration("de.bramezo.verein.ui").getBoolean("birthdayAlarm.enabled", false));
		Dialog again = openSettings();
		showPage(again, "Prüfungstypen");
		JTable typen = find(again, JTable.class).get(0);
		assertEquals(1, typen.getRowCount());
		assertEquals("TÜV", typen.getValueAt(0, 0));
		assertEquals(24, typen.getValueAt(0, 1));
		showPage(again, "Verein");
		assertEquals("FF Musterstadt", find(again, VTextField.class).get(0).getText());
		showPage(again, "Allgemein");
		assertTrue(find(again, JCheckBox.class).get(2).isSelected());

		// a removed inspection type is not shown again
		showPage(again, "Prüfungstypen");
		onEdt(() ->
		{
			typen.setRowSelectionInterval(0, 0);
			find(again, javax.swing.JButton.class).stream().filter(b -> "-".equals(b.getText())).findFirst().get().doClick();
			return null;
		});
		press("OK");
		Dialog third = openSettings();
		showPage(third, "Prüfungstypen");
		assertEquals(0, find(third, JTable.class).get(0).getRowCount());
		press("OK");
	}
}
