/*
 * Drives the settings dialog of a ClubUi that runs on a new database in a temporary folder. Each
 * test opens the dialog through the window's configuration action and picks pages by their labels
 * in the page tree. It then fills fields or presses buttons on the event thread and checks what
 * was stored or reported. A click that opens a modal dialog goes through later, and the test then
 * picks that dialog up with dialog(...); plain field changes go through onEdt. Each test assigns
 * ui itself, and tearDown closes it.
 */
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
import de.bramezo.verein.banking.BeitragsArt;
import de.bramezo.verein.objects.Gruppe;

import java.awt.Dialog;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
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
	/**
	 * Its root holds the database of the test's ClubUi and is removed after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Assigned as the first step of each test, because tearDown calls close on it.
	 */
	private ClubUi ui;

	@After
	public void tearDown() throws Exception
	{
		ui.close();
	}

	/**
	 * Queues the configuration action with a null event through later, then returns the dialog
	 * that dialog() picks up.
	 */
	private Dialog openSettings() throws Exception
	{
		later(() -> ui.window.getAction("configuration").actionPerformed(null));
		return dialog();
	}

	/**
	 * Selects the first tree row whose last path component's text equals name. getRowCount counts
	 * only displayed rows, so a page under a collapsed node is not found and the AssertionError is
	 * thrown.
	 */
	private static void showPage(Dialog settings, String name) throws Exception
	{
		// The first JTree in the dialog is taken as the page tree.
		JTree tree = find(settings, JTree.class).get(0);
		onEdt(() ->
		{
			for (int row = 0; row < tree.getRowCount(); row++)
			{
				if (name.equals(tree.getPathForRow(row).getLastPathComponent().toString()))
				{
					tree.setSelectionRow(row);
					// onEdt takes a lambda with a result, so null stands for none here.
					return null;
				}
			}
			throw new AssertionError("no page " + name);
		});
	}

	/**
	 * Takes only a showing button, because the other pages' buttons with the same text stay in the
	 * dialog while hidden; get throws if no button matches.
	 */
	private static JButton button(Dialog dialog, String text)
	{
		return find(dialog, JButton.class).stream().filter(b -> text.equals(b.getText()) && b.isShowing()).findFirst().get();
	}

	private static void type(VTextField field, String text) throws Exception
	{
		// After setText, updateValidateableValue carries the new text into the field's validated
		// value, as typing would.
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
		// The "+" on the inspection type page opens the new type's dialog, which dialog(settings)
		// then picks up.
		later(() -> find(settings, javax.swing.JButton.class).stream().filter(b -> "+".equals(b.getText())).findFirst().get().doClick());
		Dialog typ = dialog(settings);
		type(find(typ, VTextField.class).get(0), "TÜV");
		VIntegerField interval = find(typ, VIntegerField.class).get(0);
		onEdt(() ->
		{
			// The interval is read back from the table below as the Integer 24.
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
			// The third check box on this page; its saved state is checked below as
			// birthdayAlarm.enabled in the de.bramezo.verein.ui configuration.
			find(settings, JCheckBox.class).get(2).doClick();
			return null;
		});
		press("OK");

		// A fresh factory initialised from base.config, so the setting is read again from what OK
		// stored rather than from the factory in memory.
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
			// Row 0 must be selected before "-" so that the stored type is the one removed.
			typen.setRowSelectionInterval(0, 0);
			find(again, javax.swing.JButton.class).stream().filter(b -> "-".equals(b.getText())).findFirst().get().doClick();
			return null;
		});
		press("OK");
		Dialog third = openSettings();
		showPage(third, "Prüfungstypen");
		assertEquals(0, find(third, JTable.class).get(0).getRowCount());
		// Closes the third dialog as well, so the test ends with no settings dialog open.
		press("OK");
	}

	/**
	 * A group and a function that the database refuses to store are reported, each by its page.
	 */
	@Test
	public void groupAndFunctionThatFailToStoreAreShown() throws Exception
	{
		ui = new ClubUi(folder.getRoot());
		Dialog settings = openSettings();
		// Each page gets one new entry named like the page, so there is a group "Gruppen" and a
		// function "Funktionen".
		for (String page : new String[] { "Gruppen", "Funktionen" })
		{
			showPage(settings, page);
			later(() -> button(settings, "+").doClick());
			type(find(dialog(settings), VTextField.class).get(0), page);
			press("OK");
		}
		// ui.drop runs for both names only after the entries are in the dialog, so only the saving
		// on OK meets the refusal.
		ui.drop("Gruppe");
		ui.drop("Funktion");
		later(() -> button(settings, "OK").doClick());
		// One message per page, each dismissed with OK before the next is looked for.
		for (int i = 0; i < 2; i++)
		{
			assertEquals(Localize.getString("save.failed.text"), find(dialog(settings), javax.swing.JOptionPane.class).get(0).getMessage());
			press("OK");
		}
	}

	/**
	 * Groups that cannot be loaded leave the page unchangeable.
	 */
	@Test
	public void groupsThatFailToLoadCannotBeChanged() throws Exception
	{
		ui = new ClubUi(folder.getRoot());
		// Dropped before the dialog opens, so it is the loading of the page that fails.
		ui.drop("Gruppe");
		Dialog settings = openSettings();
		showPage(settings, "Gruppen");
		assertFalse(button(settings, "+").isEnabled());
	}

	/**
	 * A group's or a fee type's new name typed into its dialog is dropped when the dialog is closed
	 * by its window.
	 */
	@Test
	public void editClosedByTheWindowIsUndone() throws Exception
	{
		ui = new ClubUi(folder.getRoot());
		// A group and a fee type, both named "Jugend", are stored before the dialog opens, so each
		// page's list shows one at index 0.
		Gruppe jugend = new Gruppe();
		jugend.getName().setValue("Jugend");
		BeitragsArt art = new BeitragsArt();
		art.getBeitragsart().setValue("Jugend");
		ui.em.startTransaction();
		ui.em.store(jugend, Integer.MAX_VALUE);
		ui.em.store(art, Integer.MAX_VALUE);
		ui.em.closeTransaction();
		Dialog settings = openSettings();
		for (String page : new String[] { "Gruppen", "Beitragsarten" })
		{
			showPage(settings, page);
			// Only the showing list is taken, since the list of the page shown first stays in the
			// dialog while hidden.
			JList<?> list = find(settings, JList.class).stream().filter(JList::isShowing).findFirst().get();
			onEdt(() ->
			{
				list.setSelectedIndex(0);
				return null;
			});
			later(() -> button(settings, "...").doClick());
			Dialog edit = dialog(settings);
			type(find(edit, VTextField.class).get(0), "Senioren");
			// WINDOW_CLOSING is the event the title bar's close button sends.
			later(() -> edit.dispatchEvent(new WindowEvent(edit, WindowEvent.WINDOW_CLOSING)));
			// An empty round on the event thread waits until the events queued before it, the
			// closing among them, are handled.
			onEdt(() -> null);
			// startsWith, as the entry's toString may carry more than the name.
			assertTrue(page, list.getModel().getElementAt(0).toString().startsWith("Jugend"));
		}
	}

	/**
	 * Job "Settings pages": when the database cannot store them, OK tells so for each page shown.
	 */
	@Test
	public void aSaveTheDatabaseRefusesIsShown() throws Exception
	{
		ui = new ClubUi(folder.getRoot());
		Dialog settings = openSettings();
		// The three pages visited are the ones OK tries to save.
		showPage(settings, "Verein");
		showPage(settings, "Ausschlusslisten");
		showPage(settings, "Beitragsarten");
		// the database is gone
		ui.em.setDbUrl("jdbc:h2:" + new File(folder.getRoot(), "gone/db").getAbsolutePath() + ";IFEXISTS=TRUE");
		later(() -> find(settings, JButton.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().get().doClick());
		Set<String> told = new TreeSet<String>();
		// One error dialog per visited page. The titles go into a TreeSet, so the order of the
		// dialogs does not matter and toString lists them sorted.
		for (int i = 0; i < 3; i++)
		{
			told.add(dialog(settings).getTitle());
			assertEquals("Die Änderungen konnten nicht gespeichert werden.", ClubUi.message());
			press("OK");
		}
		assertEquals("[Ausschlusslisten, Beitragsarten, Verein]", told.toString());
	}
}
