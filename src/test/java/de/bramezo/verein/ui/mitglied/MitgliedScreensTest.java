/*
 * Drives the member screens on a database in a temporary folder. Reference data and members are
 * stored through ui.em. Menu actions, editors and dialogs are worked through the ClubUi helpers,
 * and results are checked in the editors and by reading the database back. The tests cover saving
 * and searching, a duplicate, the delete action, a save and a delete the database refuses, and
 * cancelling a function history entry.
 */
package de.bramezo.verein.ui.mitglied;

import static de.bramezo.verein.ui.ClubUi.dialog;
import static de.bramezo.verein.ui.ClubUi.find;
import static de.bramezo.verein.ui.ClubUi.later;
import static de.bramezo.verein.ui.ClubUi.message;
import static de.bramezo.verein.ui.ClubUi.onEdt;
import static de.bramezo.verein.ui.ClubUi.press;
import static org.junit.Assert.*;

import de.bramezo.opa.PersistenceException;
import de.bramezo.util.rcp.ObjectLock;
import de.bramezo.validation.ValidationResult.ValidationResultType;
import de.bramezo.validation.ui.VTextField;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.funktionen.FunctionHistoryEntry;
import de.bramezo.verein.objects.Funktion;
import de.bramezo.verein.objects.Status;
import de.bramezo.verein.ui.ClubUi;
import de.bramezo.verein.ui.Localize;
import de.bramezo.verein.ui.funktionen.FunctionHistoryEntryPanel;

import java.awt.Dialog;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The member screens on a new database, as the menu actions open them.
 */
public class MitgliedScreensTest
{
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
	 * Opens a new member editor through the action and fills it in one EDT call; the birth date is
	 * the epoch, and setDirty(true) marks the editor for saving.
	 */
	private MitgliedEditor newMitglied(String vorname, String nachname, String nummer, Status status) throws Exception
	{
		return onEdt(() ->
		{
			ui.window.getAction("newMitglied").actionPerformed(null);
			MitgliedEditor editor = (MitgliedEditor) ui.window.getActiveView();
			Mitglied m = editor.getData();
			m.getVorname().setValue(vorname);
			m.getNachname().setValue(nachname);
			m.getMitgliedsnummer().setValue(nummer);
			m.getStatus().setValue(status);
			m.getGeburtsdatum().setValue(new Date(0));
			editor.setDirty(true);
			return editor;
		});
	}

	/**
	 * Job "Members": a new member is saved with his status and function (the function's start
	 * goes into the history), found again by the beginning of his last name and opened; a second
	 * member of the same name is saved only after the question, and his used member number is
	 * flagged.
	 */
	@Test
	public void newMemberIsSavedFoundAndADuplicateAsked() throws Exception
	{
		ui = new ClubUi(folder.getRoot());
		Status aktiv = new Status();
		aktiv.getName().setValue("aktiv");
		Funktion wehrfuehrer = new Funktion();
		wehrfuehrer.getName().setValue("Wehrführer");
		ui.em.startTransaction();
		ui.em.store(aktiv, MAX);
		ui.em.store(wehrfuehrer, MAX);
		ui.em.closeTransaction();

		MitgliedEditor editor = newMitglied("Anna", "Muster", "17", aktiv);
		onEdt(() ->
		{
			// Setting the function before the save is what the test expects to create the single
			// history entry checked at the end.
			editor.getData().getFunktion1().setValue(wehrfuehrer);
			ui.window.saveActiveEditor();
			ui.window.closeView(editor);
			return null;
		});
		assertFalse(editor.isDirty());

		later(() -> ui.window.getAction("searchMitglied").actionPerformed(null));
		// The second text field of the search dialog is the last name; "mu" matches "Muster" by
		// its beginning.
		VTextField nachname = find(dialog(), VTextField.class).get(1);
		onEdt(() ->
		{
			nachname.setText("mu");
			// Pushes the typed text into the field's value before OK runs the search.
			nachname.updateValidateableValue();
			return null;
		});
		press("OK");
		JTable found = find(dialog(), JTable.class).get(0);
		assertEquals(1, found.getRowCount());
		onEdt(() ->
		{
			found.setRowSelectionInterval(0, 0);
			return null;
		});
		press("OK");
		MitgliedEditor opened = onEdt(() -> (MitgliedEditor) ui.window.getActiveView());
		assertNotSame(editor, opened);
		assertEquals("Anna Muster", opened.getData().getName());
		assertEquals(aktiv, opened.getData().getStatus().getValue());

		MitgliedEditor second = newMitglied("Anna", "Muster", "17", aktiv);
		// Number "17" is already used by the saved member, so the field shows ERROR before any
		// save.
		assertEquals(ValidationResultType.ERROR, second.getData().getMitgliedsnummer().getMostImportantValidationResult().getType());
		// The save runs through later because it shows a question, which message() reads and OK
		// answers.
		later(() -> ui.window.saveActiveEditor());
		assertEquals(de.bramezo.verein.ui.Localize.getString("mitglied.duplicate.text"), message());
		press("OK");
		// An empty onEdt call, so the save started by OK has run on the EDT before the database is
		// read.
		onEdt(() -> null);

		ui.em.startTransaction();
		List<Mitglied> annas = ui.em.getByConditionAsList(Mitglied.class, "nachname='Muster'", 0);
		List<FunctionHistoryEntry> history = ui.em.getByConditionAsList(FunctionHistoryEntry.class, "", MAX);
		ui.em.closeTransaction();
		// Two members named Muster show that the duplicate was saved after the question.
		assertEquals(2, annas.size());
		// Only the first member had a function, so there is one history entry.
		assertEquals(1, history.size());
		assertEquals(editor.getData(), history.get(0).getMitglied().getValue());
		assertEquals(wehrfuehrer, history.get(0).getFunktion().getValue());
	}

	/**
	 * Job "Delete a member who left": the action shows only for a member who left, clears his
	 * personal data in the database and closes his editor.
	 */
	@Test
	public void deleteShowsForAMemberWhoLeftAndClearsHisData() throws Exception
	{
		ui = new ClubUi(folder.getRoot());
		// "Bleibt" has no leaving date and "Ging" has one, so the delete action should show only
		// for Ging's editor.
		Mitglied bleibt = new Mitglied();
		bleibt.getNachname().setValue("Bleibt");
		Mitglied ging = new Mitglied();
		ging.getNachname().setValue("Ging");
		ging.getStrasse().setValue("Hauptstraße 1");
		ging.getAustrittsdatum().setValue(new Date(0));
		ui.em.startTransaction();
		ui.em.store(bleibt, MAX);
		ui.em.store(ging, MAX);
		ui.em.closeTransaction();
		// One action object is read once; its visibility follows whichever editor is active.
		javax.swing.Action delete = ui.window.getAction("deleteMitglied");

		onEdt(() -> ui.window.addEditor(MitgliedEditor.ID, bleibt));
		assertFalse(onEdt(() -> ((de.bramezo.trizia.ui.actions.WorkbenchWindowAction) delete).isVisible()));
		MitgliedEditor editor = onEdt(() -> (MitgliedEditor) ui.window.addEditor(MitgliedEditor.ID, ging));
		assertTrue(onEdt(() -> ((de.bramezo.trizia.ui.actions.WorkbenchWindowAction) delete).isVisible()));
		onEdt(() ->
		{
			delete.actionPerformed(null);
			return null;
		});

		assertFalse(onEdt(() -> ui.window.getViews().contains(editor)));
		ui.em.startTransaction();
		Mitglied stored = ui.em.getByPrimaryKey(Mitglied.class, ging.getId());
		ui.em.closeTransaction();
		assertTrue(stored.isDeleted());
		// The record stays in the database but has its deleted flag set and its personal fields
		// cleared.
		assertNull(stored.getNachname().getValue());
		assertNull(stored.getStrasse().getValue());
	}

	/**
	 * A save and a delete that the database refuses are shown; the editor stays dirty, the
	 * transaction is rolled back and the member is free for others again.
	 */
	@Test
	public void saveAndDeleteThatFailAreShown() throws Exception
	{
		ui = new ClubUi(folder.getRoot());
		Mitglied ging = new Mitglied();
		ging.getNachname().setValue("Ging");
		ging.getAustrittsdatum().setValue(new Date(0));
		ui.em.startTransaction();
		ui.em.store(ging, MAX);
		ui.em.closeTransaction();
		MitgliedEditor editor = onEdt(() -> (MitgliedEditor) ui.window.addEditor(MitgliedEditor.ID, ging));
		// Called once the member is loaded and its editor is open, so the save and delete below
		// are refused by the database.
		ui.drop("Mitglied");

		// The change and save run through later, since the refused save shows a message that the
		// test reads.
		later(() ->
		{
			ging.getVorname().setValue("Gustav");
			editor.setDirty(true);
			ui.window.saveActiveEditor();
		});
		assertEquals(Localize.getString("save.failed.text"), message());
		press("OK");
		assertTrue(editor.isDirty());

		later(() -> ui.window.getAction("deleteMitglied").actionPerformed(null));
		assertEquals(Localize.getString("DeleteMitgliedAction.failed.text"), message());
		press("OK");
		// getConnection is expected to throw PersistenceException once the failed delete's
		// transaction is gone.
		assertThrows(PersistenceException.class, () -> onEdt(() -> ui.em.getConnection()));
		String key = ui.em.getCacheKey(ging);
		// Another thread takes the member's lock; if the lock were still held it would block. It
		// is a daemon thread so a blocked thread cannot keep the JVM running, and the join waits
		// at most 5000 ms.
		Thread other = new Thread(() -> ObjectLock.getInstance().lock(key));
		other.setDaemon(true);
		other.start();
		other.join(5000);
		assertFalse(other.isAlive());
	}

	/**
	 * Job "Function history": a member picked in the entry dialog is put back by Cancel.
	 */
	@Test
	public void cancelledEntryKeepsItsMember() throws Exception
	{
		ui = new ClubUi(folder.getRoot());
		Mitglied anna = new Mitglied();
		anna.getNachname().setValue("Muster");
		Mitglied bernd = new Mitglied();
		bernd.getNachname().setValue("Brandt");
		FunctionHistoryEntry stored = new FunctionHistoryEntry();
		stored.getMitglied().setValue(anna);
		ui.em.startTransaction();
		ui.em.store(anna, MAX);
		ui.em.store(bernd, MAX);
		ui.em.store(stored, MAX);
		// The entry is read back inside the transaction, so its member is the stored "Muster".
		FunctionHistoryEntry entry = ui.em.getByConditionAsList(FunctionHistoryEntry.class, "", MAX).get(0);
		ui.em.closeTransaction();

		later(() -> new FunctionHistoryEntryPanel(entry).showDialog(ui.window));
		Dialog edit = dialog();
		// The button that shows the entry's current member opens a member search dialog owned by
		// the entry dialog, found through dialog(edit).
		JButton pick = find(edit, JButton.class).stream().filter(b -> b.getText().equals(anna.getName())).findFirst().get();
		later(() -> pick.doClick());
		VTextField nachname = find(dialog(edit), VTextField.class).get(1);
		onEdt(() ->
		{
			nachname.setText("Brandt");
			nachname.updateValidateableValue();
			return null;
		});
		press("OK");
		JTable found = find(dialog(edit), JTable.class).get(0);
		onEdt(() ->
		{
			found.setRowSelectionInterval(0, 0);
			return null;
		});
		press("OK");
		// The picked member is written into the entry at once, before the entry dialog is closed.
		assertEquals("Brandt", entry.getMitglied().getValue().getNachname().getValue());
		// Cancel on the entry dialog uses the look-and-feel's cancel text and puts "Muster" back.
		press(UIManager.getString("OptionPane.cancelButtonText"));
		assertEquals("Muster", entry.getMitglied().getValue().getNachname().getValue());
	}
}
