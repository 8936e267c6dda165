/*
 * Drives the device screens on a database in a temporary folder. The first test adds an inspection
 * type and an inspection on the inspections page, saves the device and reads it back through
 * ui.em, then copies it. The second test clicks the datasheet link and collects what GeraetPage
 * logs, failing only on a URISyntaxException.
 */
package de.bramezo.verein.ui.geraet;

import static de.bramezo.verein.ui.ClubUi.dialog;
import static de.bramezo.verein.ui.ClubUi.find;
import static de.bramezo.verein.ui.ClubUi.later;
import static de.bramezo.verein.ui.ClubUi.onEdt;
import static de.bramezo.verein.ui.ClubUi.press;
import static org.junit.Assert.*;

import de.bramezo.gui.ModifiableTable;
import de.bramezo.validation.ValidationResult.ValidationResultType;
import de.bramezo.validation.ui.VComboBox;
import de.bramezo.validation.ui.VDateField;
import de.bramezo.validation.ui.VModifiableList;
import de.bramezo.validation.ui.VTextField;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.geraet.Pruefung;
import de.bramezo.verein.geraet.PruefungsErweiterung;
import de.bramezo.verein.geraet.PruefungsResultat;
import de.bramezo.verein.geraet.PruefungsTyp;
import de.bramezo.verein.ui.ClubUi;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The device screens on a new database, as the menu actions open them.
 */
public class GeraetScreensTest
{
	/**
	 * Largest int, passed as the last argument of em.store and getByCondition.
	 */
	private static final int MAX = Integer.MAX_VALUE;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ClubUi ui;

	@After
	public void tearDown() throws Exception
	{
		ui.close();
	}

	/**
	 * Finds the "+" button in the given list or table and clicks it through later, since the click
	 * opens a dialog; get() throws NoSuchElementException if no button reads "+".
	 */
	private static void clickAdd(Container list) throws Exception
	{
		JButton add = find(list, JButton.class).stream().filter(b -> "+".equals(b.getText())).findFirst().get();
		later(() -> add.doClick());
	}

	/**
	 * Job "Equipment": a new device gets an inspection type and an inspection with its result on
	 * the inspections page and is saved with them; its copy flags the inventory number used twice.
	 */
	@Test
	public void inspectionIsRecordedAndACopyFlagsTheInventoryNumber() throws Exception
	{
		ui = new ClubUi(folder.getRoot());
		PruefungsTyp tuev = new PruefungsTyp();
		tuev.getName().setValue("TÜV");
		ui.em.startTransaction();
		ui.em.store(tuev, MAX);
		ui.em.closeTransaction();

		GeraetEditor editor = onEdt(() ->
		{
			ui.window.getAction("newGeraet").actionPerformed(null);
			GeraetEditor e = (GeraetEditor) ui.window.getActiveView();
			e.getData().getBezeichnung().setValue("Leiter");
			e.getData().getInventarnummer().setValue("A-1");
			e.getData().getBeschaffung().setValue(new Date(0));
			return e;
		});
		// The inspections page holds a VModifiableList for the device's inspection types and a
		// ModifiableTable for its inspections.
		PruefungsPage page = find(editor, PruefungsPage.class).get(0);
		clickAdd(find(page, VModifiableList.class).get(0));
		JTable typen = find(dialog(), JTable.class).get(0);
		onEdt(() ->
		{
			// The only stored type, "TÜV", is in row 0.
			typen.setRowSelectionInterval(0, 0);
			return null;
		});
		press("OK");
		clickAdd(find(page, ModifiableTable.class).get(0));
		Dialog pruefung = dialog();
		onEdt(() ->
		{
			// The first combo box picks the type and the second the result; 86400000 ms is one
			// day, so the date is 400 days after the epoch.
			find(pruefung, VComboBox.class).get(0).setSelectedIndex(0);
			find(pruefung, VComboBox.class).get(1).setSelectedItem(PruefungsResultat.EINSATZFAEHIG);
			find(pruefung, VDateField.class).get(0).setDate(new Date(86400000L * 400));
			return null;
		});
		press("OK");
		// The editor was never set dirty by hand, so this shows that the page changes marked it.
		assertTrue(editor.isDirty());
		onEdt(() ->
		{
			ui.window.saveActiveEditor();
			return null;
		});

		ui.em.startTransaction();
		Geraet stored = ui.em.getByPrimaryKey(Geraet.class, editor.getData().getId());
		// The inspections are read from a separate PruefungsErweiterung row, found by a condition
		// string built from the stored device's id.
		PruefungsErweiterung erw = ui.em.getByCondition(PruefungsErweiterung.class, "geraet_id='" + stored.getId() + "'", MAX);
		ui.em.closeTransaction();
		assertEquals(1, stored.getPruefungsTypen().size());
		assertEquals(1, erw.getPruefungen().size());
		Pruefung p = erw.getPruefungen().get(0);
		assertEquals(tuev, p.getPruefungsTyp().getValue());
		assertEquals(PruefungsResultat.EINSATZFAEHIG, p.getResultat().getValue());

		GeraetEditor copy = onEdt(() ->
		{
			// The copy is made from the saved device; it gets the same "A-1", so the inventory
			// number is used twice.
			ui.window.getAction("copyGeraet").actionPerformed(null);
			GeraetEditor e = (GeraetEditor) ui.window.getActiveView();
			e.getData().getInventarnummer().setValue("A-1");
			return e;
		});
		assertNotSame(editor, copy);
		assertEquals("Leiter", copy.getData().getBezeichnung().getValue());
		assertEquals(ValidationResultType.ERROR, copy.getData().getInventarnummer().getMostImportantValidationResult().getType());
	}

	/**
	 * Job "Equipment": the datasheet link makes a URI of a local path that holds a space (a
	 * platform without a browser then only fails to open it).
	 */
	@Test
	public void datasheetLinkOpensAPathWithASpace() throws Exception
	{
		ui = new ClubUi(folder.getRoot());
		// The space in the file name makes the raw path invalid as a URI string; java.net.URI's
		// string constructor rejects it with a URISyntaxException.
		File sheet = folder.newFile("Daten blatt.txt");
		List<Throwable> errors = new ArrayList<Throwable>();
		// Collects the throwable of each log record; getThrown may be null, and instanceof is then
		// false.
		Handler handler = new Handler()
		{
			public void publish(LogRecord record)
			{
				errors.add(record.getThrown());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
		// The handler is removed in finally, so it does not stay on the shared logger after the
		// test.
		Logger.getLogger(GeraetPage.class.getName()).addHandler(handler);
		try
		{
			onEdt(() ->
			{
				ui.window.getAction("newGeraet").actionPerformed(null);
				GeraetPage page = find((Container) ui.window.getActiveView(), GeraetPage.class).get(0);
				JLabel open = find(page, JLabel.class).stream().filter(l -> "Öffnen".equals(l.getText())).findFirst().get();
				// The path field shares a parent with the "Öffnen" label.
				find(open.getParent(), VTextField.class).get(0).setText(sheet.getAbsolutePath());
				// The label's first mouse listener is called directly with a single-click event.
				open.getMouseListeners()[0].mouseClicked(new MouseEvent(open, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
				return null;
			});
		}
		finally
		{
			Logger.getLogger(GeraetPage.class.getName()).removeHandler(handler);
		}
		// Other logged failures, such as having no browser, do not fail the test; the list is
		// shown in the message if it does fail.
		assertFalse(errors.toString(), errors.stream().anyMatch(t -> t instanceof URISyntaxException));
	}
}
