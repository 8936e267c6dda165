/*
 * Drives the duty screens end to end on a database in a temporary folder. Target groups, a duty
 * type and members are stored directly through ui.em, and then the menu actions, dialogs and
 * editors are worked through the ClubUi helpers. Swing calls whose result the test reads run
 * inside onEdt. Clicks that open a dialog run through later, so the test can go on to find that
 * dialog with dialog() and close it with press.
 */
package de.bramezo.verein.ui.dienst;

import static de.bramezo.verein.ui.ClubUi.dialog;
import static de.bramezo.verein.ui.ClubUi.find;
import static de.bramezo.verein.ui.ClubUi.later;
import static de.bramezo.verein.ui.ClubUi.onEdt;
import static de.bramezo.verein.ui.ClubUi.press;
import static org.junit.Assert.*;

import de.bramezo.util.Time;
import de.bramezo.validation.ui.VComboBox;
import de.bramezo.validation.ui.VModifiableList;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.dienst.Dienst;
import de.bramezo.verein.dienst.Dienstart;
import de.bramezo.verein.dienst.Zielgruppe;
import de.bramezo.verein.ui.ClubUi;
import de.bramezo.verein.ui.mitglied.MitgliedEditor;

import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The duty screens on a new database, as the menu actions open them.
 */
public class DienstScreensTest
{
	/**
	 * Largest int, passed as the last argument of each em.store call here.
	 */
	private static final int MAX = Integer.MAX_VALUE;

	/**
	 * Gives the test a new empty root for the ClubUi to build its database in.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ClubUi ui;

	@After
	public void tearDown() throws Exception
	{
		// JUnit runs @After inside the rule, so the ClubUi is closed before the temporary folder
		// is deleted.
		ui.close();
	}

	/**
	 * Builds an unsaved member with a fixed first name; the deleted flag lets the test check which
	 * members the participant dialog offers.
	 */
	private static Mitglied mitglied(String nachname, boolean deleted)
	{
		Mitglied m = new Mitglied();
		m.getVorname().setValue("Hans");
		m.getNachname().setValue(nachname);
		m.setDeleted(deleted);
		return m;
	}

	/**
	 * The row range is inclusive, so select(table, 0, 1) selects two rows.
	 */
	private static void select(JTable table, int first, int last) throws Exception
	{
		onEdt(() ->
		{
			table.setRowSelectionInterval(first, last);
			return null;
		});
	}

	/**
	 * Job "Duties": a new duty gets its participants from TeilnehmerDialog (members not deleted),
	 * is saved, found again by its target group and opened; a double click on a participant opens
	 * the member.
	 */
	@Test
	public void newDutyWithParticipantsIsSavedFoundAndLeadsToTheMember() throws Exception
	{
		ui = new ClubUi(folder.getRoot());
		Zielgruppe aktive = new Zielgruppe();
		aktive.getName().setValue("Aktive");
		Zielgruppe jugend = new Zielgruppe();
		jugend.getName().setValue("Jugend");
		Dienstart uebung = new Dienstart();
		uebung.getName().setValue("Übung");
		// All objects go into one transaction, which is closed before any screen is opened.
		ui.em.startTransaction();
		ui.em.store(aktive, MAX);
		ui.em.store(jugend, MAX);
		ui.em.store(uebung, MAX);
		ui.em.store(mitglied("Alt", false), MAX);
		ui.em.store(mitglied("Berg", false), MAX);
		ui.em.store(mitglied("Geloescht", true), MAX);
		ui.em.closeTransaction();

		// The action and the edits all run in one EDT call, so the new editor is still the active
		// view when it is cast.
		DienstEditor editor = onEdt(() ->
		{
			ui.window.getAction("newDienst").actionPerformed(null);
			DienstEditor e = (DienstEditor) ui.window.getActiveView();
			Dienst d = e.getData();
			// new Date(0) is the epoch, used only as a fixed date.
			d.getDatum().setValue(new Date(0));
			d.getBeginn().setValue(new Time(19));
			d.getEnde().setValue(new Time(21.5));
			d.getZielgruppe().setValue(aktive);
			d.getDienstart().setValue(uebung);
			e.setDirty(true);
			return e;
		});
		// The first VModifiableList in the editor is the participant list, and its "+" button
		// opens the participant dialog.
		VModifiableList<?> teilnehmer = find(editor, VModifiableList.class).get(0);
		JButton add = find(teilnehmer, JButton.class).stream().filter(b -> "+".equals(b.getText())).findFirst().get();
		later(() -> add.doClick());
		JTable members = find(dialog(), JTable.class).get(0);
		// Three members were stored and one of them is deleted, so two rows means the deleted one
		// is left out.
		assertEquals(2, members.getRowCount());
		// Both rows are selected, so OK adds both members as participants.
		select(members, 0, 1);
		press("OK");
		assertEquals(2, editor.getData().getTeilnehmer().size());
		onEdt(() ->
		{
			// The editor is saved and closed, so the search below must open a new editor; the
			// assertNotSame checks this.
			ui.window.saveActiveEditor();
			ui.window.closeView(editor);
			return null;
		});

		later(() -> ui.window.getAction("searchDienst").actionPerformed(null));
		VComboBox<?> zielgruppe = find(dialog(), VComboBox.class).get(0);
		onEdt(() ->
		{
			// Only the target group is set; "Aktive" matches the one stored duty.
			zielgruppe.setSelectedItem(aktive);
			return null;
		});
		press("OK");
		JTable found = find(dialog(), JTable.class).get(0);
		assertEquals(1, found.getRowCount());
		select(found, 0, 0);
		press("OK");
		DienstEditor opened = onEdt(() -> (DienstEditor) ui.window.getActiveView());
		assertNotSame(editor, opened);
		assertEquals(2, opened.getData().getTeilnehmer().size());
		assertEquals(uebung, opened.getData().getDienstart().getValue());

		JList<?> list = find(opened, JList.class).get(0);
		onEdt(() ->
		{
			list.setSelectedIndex(0);
			// A MOUSE_CLICKED event at (5, 5) with a click count of 2 acts as a double click on
			// the selected first row, which the assertion below expects to be "Alt".
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
			return null;
		});
		assertEquals("Alt", onEdt(() -> ((MitgliedEditor) ui.window.getActiveView()).getData().getNachname().getValue()));
	}
}
