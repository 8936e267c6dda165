/*
 * Works through the inventory dialog on a database in a temporary folder. Two devices are stored,
 * and newInventur opens a dialog whose table shows each device with its status in column 2. One
 * status is changed through the cell editor, the inventory is closed with its checkbox and stored
 * by OK. The result is read back through ui.em, and searchInventur then opens the dialog again.
 */
package de.bramezo.verein.ui.inventur;

import static de.bramezo.verein.ui.ClubUi.dialog;
import static de.bramezo.verein.ui.ClubUi.find;
import static de.bramezo.verein.ui.ClubUi.later;
import static de.bramezo.verein.ui.ClubUi.onEdt;
import static de.bramezo.verein.ui.ClubUi.press;
import static org.junit.Assert.*;

import de.bramezo.validation.ui.VCheckBox;
import de.bramezo.validation.ui.VComboBox;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.inventur.Inventur;
import de.bramezo.verein.inventur.InventurItemStatus;
import de.bramezo.verein.ui.ClubUi;

import java.awt.Dialog;

import javax.swing.JTable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The inventory dialogs on a new database, as the menu actions open them.
 */
public class InventurScreensTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ClubUi ui;

	@After
	public void tearDown() throws Exception
	{
		ui.close();
	}

	/**
	 * Job "Inventories": a new inventory lists every device as unknown; one is set present, the
	 * inventory closed and saved, and opened again with that status.
	 */
	@Test
	public void newInventoryIsClosedSavedAndOpenedAgain() throws Exception
	{
		ui = new ClubUi(folder.getRoot());
		ui.em.startTransaction();
		// Two devices are stored, so the new inventory's table must have two rows.
		for (String name : new String[] { "Leiter", "Schlauch" })
		{
			Geraet g = new Geraet();
			g.getBezeichnung().setValue(name);
			ui.em.store(g, Integer.MAX_VALUE);
		}
		ui.em.closeTransaction();

		// Through later, since the action opens a dialog that the test then reads.
		later(() -> ui.window.getAction("newInventur").actionPerformed(null));
		Dialog dlg = dialog();
		JTable items = find(dlg, JTable.class).get(0);
		assertEquals(2, items.getRowCount());
		assertEquals(InventurItemStatus.UNBEKANNT, items.getValueAt(0, 2));
		assertEquals(InventurItemStatus.UNBEKANNT, items.getValueAt(1, 2));
		onEdt(() ->
		{
			// editCellAt puts the combo box editor in place; stopCellEditing writes the chosen
			// status back to the table, without which it would stay in the editor.
			items.editCellAt(0, 2);
			((VComboBox<?>) items.getEditorComponent()).setSelectedItem(InventurItemStatus.VORHANDEN);
			items.getCellEditor().stopCellEditing();
			// The first VCheckBox is the closed flag, which the assertion after OK checks.
			find(dlg, VCheckBox.class).get(0).doClick();
			return null;
		});
		press("OK");

		ui.em.startTransaction();
		// With an empty condition it still reads the single inventory, since only one exists.
		Inventur stored = ui.em.getByCondition(Inventur.class, "", Integer.MAX_VALUE);
		ui.em.closeTransaction();
		assertEquals(Boolean.TRUE, stored.getAbgeschlossen().getValue());

		later(() -> ui.window.getAction("searchInventur").actionPerformed(null));
		JTable inventuren = find(dialog(), JTable.class).get(0);
		onEdt(() ->
		{
			inventuren.setRowSelectionInterval(0, 0);
			return null;
		});
		press("OK");
		// The reopened dialog lists the devices in the same order, so only row 0 is VORHANDEN.
		JTable again = find(dialog(), JTable.class).get(0);
		assertEquals(InventurItemStatus.VORHANDEN, again.getValueAt(0, 2));
		assertEquals(InventurItemStatus.UNBEKANNT, again.getValueAt(1, 2));
		assertTrue(again.isEnabled());
		// Cancel, with its localized text, closes the dialog without storing it again.
		press(de.bramezo.verein.ui.Localize.getString("CANCEL.text"));
	}
}
