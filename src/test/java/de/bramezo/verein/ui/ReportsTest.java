/*
 * Drives the club program's reports, alarms and imports end to end through the window that ClubUi
 * opens on a fresh database. Each test stores its data with the helpers mitglied, dienst, geraet,
 * exclude and store, each in its own transaction. It then starts a menu action, answers any modal
 * dialog and reads the HTML or ODT file left in the system temp folder. written ties this together
 * with the field started: it returns only files modified since then and moves started past each
 * file it returns, so successive reads get successive outputs. Imports are checked by reading the
 * database back.
 */
package de.bramezo.verein.ui;

import static org.junit.Assert.*;

import de.bramezo.authentication.SessionManager;
import de.bramezo.configuration.Configuration;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.trizia.ui.WorkbenchWindow;
import de.bramezo.util.GUID;
import de.bramezo.util.Time;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.Verein;
import de.bramezo.verein.dienst.Dienst;
import de.bramezo.verein.dienst.Dienstart;
import de.bramezo.verein.dienst.Zielgruppe;
import de.bramezo.verein.dienstgrad.Dienstgrad;
import de.bramezo.verein.exclude.ExcludeList;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.geraet.Pruefung;
import de.bramezo.verein.geraet.PruefungsErweiterung;
import de.bramezo.verein.geraet.PruefungsTyp;
import de.bramezo.verein.lehrgang.Lehrgang;
import de.bramezo.verein.objects.Status;
import de.bramezo.verein.rcp.VereinsService;
import de.bramezo.verein.rcp.service.VereinsServiceHandler;
import de.bramezo.verein.rcp.service.persistence.GeraetDAO;
import de.bramezo.verein.rules.AgeRule;
import de.bramezo.verein.rules.StatusRule;
import de.bramezo.verein.ui.geraet.GeraeteAlarm;
import de.bramezo.verein.ui.mitglied.BirthdayAlarm;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The letters, reports, statistics, proposals, alarms and imports of the club program, started by
 * their menu actions in a workbench window on a test database; the files they hand to the desktop
 * are read from the temp folder. Needs a display (xvfb-run).
 */
public class ReportsTest
{
	/**
	 * Passed as the last argument of every store and read on the entity manager in this class.
	 */
	private static final int MAX = Integer.MAX_VALUE;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ClubUi ui;

	private WorkbenchWindow window;

	/**
	 * Lower bound on file modification times that written accepts; set in setUp and advanced by
	 * each call of written.
	 */
	private long started;

	private Status aktiv;

	/**
	 * Default locale saved before setUp switches to Germany, so that tearDown can restore it.
	 */
	private Locale locale = Locale.getDefault();

	@Before
	public void setUp() throws Exception
	{
		// The expected output uses German dates such as 05.03.1994, so the locale is set before
		// the window is built.
		Locale.setDefault(Locale.GERMANY);
		ui = new ClubUi(folder.getRoot());
		window = ui.window;
		aktiv = new Status();
		aktiv.getName().setValue("Aktiv");
		store(aktiv);
		// One second before now, so a file written during the test also passes the time filter
		// when its timestamp is rounded down.
		started = System.currentTimeMillis() - 1000;
	}

	@After
	public void tearDown() throws Exception
	{
		ui.close();
		Locale.setDefault(locale);
	}

	/**
	 * Job "Print a member, a duty, a device".
	 */
	@Test
	public void printFillsTheLetterOfTheActiveEditor() throws Exception
	{
		ui.em.startTransaction();
		// The club record that ClubUi stored; the empty condition matches it.
		Verein verein = ui.em.getByCondition(Verein.class, "", MAX);
		ui.em.closeTransaction();
		verein.getName().setValue("Freiwillige Feuerwehr Testdorf");
		store(verein);
		Mitglied anna = mitglied("Anna", "Berger", date(1990, 3, 5));
		store(anna);
		ClubUi.onEdt(() -> { window.addEditor(de.bramezo.verein.ui.mitglied.MitgliedEditor.ID, anna); return null; });
		// Started with later, since printing may open a modal template choice that would block a
		// waiting call.
		ClubUi.later(() -> window.getAction("print").actionPerformed(null));
		String content = content(written("tmp", ".odt"));
		assertTrue(content, content.contains("Name: Anna Berger") && content.contains("Freiwillige Feuerwehr Testdorf"));
		// No placeholder of the template may be left unfilled.
		assertFalse(content.contains("${"));

		Dienst dienst = new Dienst();
		dienst.getDatum().setValue(date(2024, 5, 3));
		dienst.getTeilnehmer().setValue(new ArrayList<Mitglied>(Arrays.asList(anna)));
		store(dienst);
		ClubUi.onEdt(() -> { window.addEditor(de.bramezo.verein.ui.dienst.DienstEditor.ID, dienst); return null; });
		ClubUi.later(() -> window.getAction("print").actionPerformed(null));
		assertTrue(content(written("tmp", ".odt")).contains("Teilnehmer: Anna Berger"));

		// a second template in the working folder: the choice is shown
		Geraet geraet = geraet("Atemschutzgerät", "A-1", null);
		File local = new File("documents/geraet/Zusatz.odt");
		local.getParentFile().mkdirs();
		// A copy of the device template as a second template, giving the print action a choice
		// between two.
		Files.copy(getClass().getResourceAsStream("/documents/geraet/Geraetedatenblatt.odt"), local.toPath());
		try
		{
			ClubUi.onEdt(() -> { window.addEditor(de.bramezo.verein.ui.geraet.GeraetEditor.ID, geraet); return null; });
			ClubUi.later(() -> window.getAction("print").actionPerformed(null));
			Dialog choice = ClubUi.dialog();
			// Row 1 is the second template of the choice; both hold the same template, so either
			// fills in the inventory number.
			ClubUi.onEdt(() -> { ClubUi.find(choice, JTable.class).get(0).setRowSelectionInterval(1, 1); return null; });
			ClubUi.press("OK");
			assertTrue(content(written("tmp", ".odt")).contains("Inventarnummer: A-1"));
		}
		finally
		{
			// Removed even on failure, so later tests see only the shipped template.
			local.delete();
		}
	}

	/**
	 * Job "Birthday list".
	 */
	@Test
	public void birthdayListShowsTheActiveMembersNotExcluded() throws Exception
	{
		store(mitglied("Anna", "Berger", date(1994, 3, 5)));
		Mitglied ausgetreten = mitglied("Bernd", "Brandt", date(1980, 1, 2));
		ausgetreten.getAustrittsdatum().setValue(date(2020, 1, 1));
		store(ausgetreten);
		exclude("lehrgang", mitglied("Carl", "Clausen", date(1970, 7, 8)));
		// Reference day for ages: Anna, born 5 March 1994, is 30 on 1 June 2024, the age the list
		// must show.
		config().set("STICHTAG_GEBURTSTAG", date(2024, 6, 1));

		ClubUi.later(() -> window.getAction("geburtstagsListe").actionPerformed(null));
		Dialog dateDialog = ClubUi.dialog();
		// The date dialog is disposed without OK, and the list must still be written with the
		// configured reference day.
		ClubUi.onEdt(() -> { dateDialog.dispose(); return null; });
		String html = read(written("geburtstagsliste", ".html"));
		assertTrue(html, html.contains("05.03.1994<b> (30) Anna Berger</b>"));
		// Brandt has a leaving date and Clausen is on an exclude list, so neither may appear.
		assertFalse(html.contains("Brandt") || html.contains("Clausen"));
	}

	/**
	 * Job "Member statistics".
	 */
	@Test
	public void memberStatisticsWritesThePageAndItsCharts() throws Exception
	{
		Mitglied anna = mitglied("Anna", "Berger", date(1994, 3, 5));
		anna.getBeruf().setValue("Schreinerin");
		store(anna);
		store(mitglied("Bernd", "Brandt", date(1984, 1, 2)));
		// closing the dialog with the window's button builds nothing and keeps no date
		ClubUi.later(() -> window.getAction("mitgliederStatistik").actionPerformed(null));
		Dialog closed = ClubUi.dialog();
		ClubUi.onEdt(() -> { closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)); return null; });
		// Waits until the closing event and anything it queued have run, before reading the
		// configuration.
		ClubUi.onEdt(() -> null);
		assertNull(config().getDate("STICHTAG"));
		config().set("STICHTAG", date(2024, 6, 1));

		ClubUi.later(() -> window.getAction("mitgliederStatistik").actionPerformed(null));
		Dialog dialog = ClubUi.dialog();
		// Chooses the Aktiv status in the dialog's first combo box; both members carry it, hence
		// the count 2.
		ClubUi.onEdt(() -> { ClubUi.find(dialog, JComboBox.class).get(0).setSelectedItem(aktiv); return null; });
		ClubUi.press("OK");
		File page = written("stat", ".html");
		String html = read(page);
		assertTrue(html, html.contains("Stichtag: 01.06.2024") && html.contains("<tr><td>Aktiv</td><td>2</td>"));
		assertTrue(html.contains("<tr><td>30</td><td>1</td><td>1</td><td>Anna Berger</td>"));
		// Each chart beside the page must be new. written has already moved started past the
		// page's own time.
		for(String chart : new String[]{ "alter", "status", "fuehrerschein", "Berufe", "Berufe2" })
			assertTrue(chart, new File(page.getParentFile(), chart + ".jpg").lastModified() >= started);
	}

	/**
	 * Job "Duty statistics".
	 */
	@Test
	public void dutyStatisticsCountsHoursPerMemberAndType() throws Exception
	{
		Mitglied anna = mitglied("Anna", "Berger", null);
		Mitglied bernd = mitglied("Bernd", "Brandt", null);
		store(anna);
		store(bernd);
		Dienstart uebung = new Dienstart();
		uebung.getName().setValue("Übung");
		store(uebung);
		Zielgruppe jugend = new Zielgruppe();
		jugend.getName().setValue("Jugend");
		store(jugend);
		// The default period is last year, so the third duty, on 2 January of this year, must be
		// left out.
		int lastYear = new GregorianCalendar().get(Calendar.YEAR) - 1;
		dienst(date(lastYear, 3, 1), uebung, jugend, 2, anna, bernd);
		dienst(date(lastYear, 4, 1), uebung, null, 1, anna);
		dienst(date(lastYear + 1, 1, 2), uebung, null, 1, anna);

		// the period offered is last year; all target groups chosen
		ClubUi.later(() -> window.getAction("dienstStatistik").actionPerformed(null));
		Dialog dialog = ClubUi.dialog();
		// No target group chosen; the page then says für Alle.
		ClubUi.onEdt(() -> { ClubUi.find(dialog, JComboBox.class).get(0).setSelectedItem(null); return null; });
		ClubUi.press("OK");
		String html = read(written("stat", ".html"));
		// Expected for Übung: 2 duties, 3 attendances (2 + 1), 03:00 of duty time (2 h + 1 h) and
		// 05:00 of member hours (2 h × 2 + 1 h × 1).
		assertTrue(html, html.contains("<tr><td>Übung</td><td>2</td><td>3</td><td>03:00</td><td>05:00</td></tr>"));
		assertTrue(html.contains("<tr><td>Anna</td><td>Berger</td><td>2 (03:00h)</td><td>2 (03:00h)</td></tr>"));
		assertTrue(html.contains("<tr><td><b>Gesamt</td><td><b>2</td><td><b>3</td>"));
		assertTrue(html.contains("für Alle</p>"));
	}

	/**
	 * Job "Inspection report".
	 */
	@Test
	public void inspectionReportListsTheDevicesInService() throws Exception
	{
		PruefungsTyp tuev = new PruefungsTyp();
		tuev.getName().setValue("TÜV");
		store(tuev);
		geraet("Atemschutzgerät", "A-1", tuev);
		Geraet alt = geraet("Leiter", "L-1", null);
		// A retirement date takes this device out of service, so L-1 must be missing from the
		// report.
		alt.getAusmusterung().setValue(date(2020, 1, 1));
		store(alt);

		ClubUi.later(() -> window.getAction("geraeteBericht").actionPerformed(null));
		File page = written("stat", ".html");
		String html = read(page);
		assertTrue(html, html.contains("Geräte im Dienst: 1") && html.contains("<table class=\"sortable\""));
		// Dates appear as dd.MM.yyyy with a sort key yyyyMMddHHmmss: purchase 15.01.2023, last
		// inspection 01.03.2024, next due 01.03.2025.
		assertTrue(html.contains("<tr><td>A-1</td><td>PA</td><td>Atemschutzgerät</td><td sorttable_customkey=\"20230115000000\">15.01.2023</td><td>TÜV</td>"
				+ "<td sorttable_customkey=\"20240301000000\">01.03.2024</td><td sorttable_customkey=\"20250301000000\">01.03.2025</td>"));
		assertFalse(html.contains("L-1"));
		// The sortable table script is written beside the page.
		assertTrue(read(new File(page.getParentFile(), "sorttable.js")).contains("sorttable_customkey"));
	}

	/**
	 * Job "Rank and course proposals".
	 */
	@Test
	public void proposalsListTheMembersWhoseRuleIsMet() throws Exception
	{
		Status passiv = new Status();
		passiv.getName().setValue("Passiv");
		store(passiv);
		store(mitglied("Anna", "Berger", date(1994, 3, 5)));
		Mitglied jung = mitglied("Bernd", "Brandt", date(2015, 1, 2));
		jung.getStatus().setValue(passiv);
		store(jung);
		Mitglied carl = mitglied("Carl", "Clausen", date(1970, 7, 8));
		exclude("dienstgrad", carl);
		// The services take the id of the interactive session that ClubUi logged in.
		GUID sid = SessionManager.getInstance().getInteractiveSession().getId();
		VereinsService service = new VereinsServiceHandler();
		Dienstgrad dienstgrad = new Dienstgrad();
		dienstgrad.getName().setValue("Feuerwehrmann");
		dienstgrad.setRule(new StatusRule(aktiv));
		service.storeDienstgrade(sid, Arrays.asList(dienstgrad), Collections.<Dienstgrad>emptyList());
		Lehrgang lehrgang = new Lehrgang();
		lehrgang.getName().setValue("Truppmann");
		lehrgang.setRule(new AgeRule(16));
		service.storeLehrgaenge(sid, Arrays.asList(lehrgang), Collections.<Lehrgang>emptyList());
		config().set("STICHTAG", date(2024, 6, 1));

		ClubUi.later(() -> window.getAction("dienstgradvorschlag").actionPerformed(null));
		Dialog dateDialog = ClubUi.dialog();
		ClubUi.onEdt(() -> { dateDialog.dispose(); return null; });
		String html = read(written("diensgrade", ".html"));
		// The rank rule asks for status Aktiv. Bernd is Passiv and Carl is on the rank exclude
		// list, so only Anna is proposed.
		assertTrue(html, html.contains("<H2>Feuerwehrmann</H2>Anna Berger<BR></body>"));

		ClubUi.later(() -> window.getAction("lehrgangsvorschlag").actionPerformed(null));
		Dialog dateDialog2 = ClubUi.dialog();
		ClubUi.onEdt(() -> { dateDialog2.dispose(); return null; });
		html = read(written("lehrg", ".html"));
		// The course rule asks for age 16. On 1 June 2024 Anna is 30, Carl 53 and Bernd 9. Carl's
		// exclusion covers ranks only, so he is proposed for the course.
		assertTrue(html, html.contains("Anna Berger") && html.contains("Carl Clausen") && !html.contains("Brandt"));
	}

	/**
	 * Job "Alarms".
	 */
	@Test
	public void alarmsShowTheBirthdaysAndInspectionsDue() throws Exception
	{
		// none due: nothing is shown
		ClubUi.onEdt(() -> new BirthdayAlarm());
		// Built on the event thread and waited for: with no members or devices neither alarm may
		// open a dialog.
		ClubUi.onEdt(() -> new GeraeteAlarm());
		assertTrue(Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof Dialog && w.isShowing()));

		GregorianCalendar cal = new GregorianCalendar();
		cal.add(Calendar.DAY_OF_MONTH, 10);
		cal.add(Calendar.YEAR, -40);
		// Anna's birthday is 10 days from today and she turns 40.
		store(mitglied("Anna", "Berger", cal.getTime()));
		cal.add(Calendar.DAY_OF_MONTH, 50);
		// Bernd's birthday is 60 days from today; the first list shows only Anna, so he is outside
		// the default window.
		store(mitglied("Bernd", "Brandt", cal.getTime()));
		PruefungsTyp tuev = new PruefungsTyp();
		tuev.getName().setValue("TÜV");
		store(tuev);
		geraet("Atemschutzgerät", "A-1", tuev);

		ClubUi.later(() -> new BirthdayAlarm());
		Dialog dialog = ClubUi.dialog();
		assertEquals("[Anna Berger (40)]", listed(dialog));
		ClubUi.press("OK");
		// a window of 90 days: a birthday in a month between its first and its last is shown too
		config().setString("BirthdayAlarm.time", "90");
		cal.add(Calendar.DAY_OF_MONTH, -20);
		// Carl's birthday is 40 days from today (60 − 20).
		store(mitglied("Carl", "Clausen", cal.getTime()));
		ClubUi.later(() -> new BirthdayAlarm());
		// dialog is called twice: once for the message of a failed check and once for the
		// assertion itself.
		assertTrue(listed(ClubUi.dialog()), listed(ClubUi.dialog()).contains("Carl Clausen"));
		ClubUi.press("OK");
		ClubUi.later(() -> new GeraeteAlarm());
		dialog = ClubUi.dialog();
		assertTrue(listed(dialog), listed(dialog).contains("Atemschutzgerät"));
		ClubUi.press("OK");
	}

	/**
	 * Job "Imports".
	 */
	@Test
	public void importsStoreTheFileOrNothingOfIt() throws Exception
	{
		Status passiv = new Status();
		passiv.getName().setValue("Passiv");
		store(passiv);
		// A member line of the import format, with status name Aktiv and 100 in its last field.
		String annaLine = "Anna;Berger;Hauptstr. 1;12345;Testdorf;;05.03.1994;Testdorf;w;;;Schreinerin;;;;;;;01.01.2010;;;;;;;;;;;Aktiv;;;;;100\n";
		// The second line has a quoted first name and the status in lower case, and must still map
		// to the stored Passiv status.
		importFile("mitgliederImport", annaLine + "\"Bernd\";Brandt;;;;;02.01.1984;;m;;;;;;;;;;;;;;;;;;;;;passiv;;;;;101\n");
		// The device line ends in 100, the value in Anna's last field, and the check below expects
		// the device to be linked to Anna.
		importFile("geraeteImport", "Atemschutz;PA 1;S-9;A-1;Dräger;;;1;15.01.2023;LF 10;;;;10;0;1500;;100\n");
		ui.em.startTransaction();
		// Sorted by surname, so Berger comes before Brandt.
		List<Mitglied> mitglieder = ui.em.getByConditionAsList(Mitglied.class, "", "nachname", 0, MAX);
		Geraet geraet = ui.em.getByCondition(Geraet.class, "inventarnummer='A-1'", MAX);
		ui.em.closeTransaction();
		assertEquals(2, mitglieder.size());
		assertEquals(date(1994, 3, 5), mitglieder.get(0).getGeburtsdatum().getValue());
		assertEquals(aktiv, mitglieder.get(0).getStatus().getValue());
		assertEquals("Brandt", mitglieder.get(1).getNachname().getValue());
		assertEquals("Anna", ((Mitglied) geraet.getMitglied().getValue()).getVorname().getValue());

		// a date that cannot be read: the error is shown, the good line before it is not stored
		ClubUi.later(() -> window.getAction("mitgliederImport").actionPerformed(null));
		// Carl's line is valid, but Dora's date 31.x.1990 cannot be read, so the whole file must
		// be rejected.
		chooseFile(ClubUi.dialog(), annaLine.replace("Anna;Berger", "Carl;Clausen") + "Dora;Dietz;;;;;31.x.1990;;w\n");
		assertEquals("Import Fehler", ClubUi.dialog().getTitle());
		ClubUi.press("OK");
		ui.em.startTransaction();
		// Still 2: the valid Carl line read before the error was not stored either.
		assertEquals(2, ui.em.getByConditionAsList(Mitglied.class, "", MAX).size());
		ui.em.closeTransaction();

		// a last line that starts with three empty fields is skipped
		importFile("mitgliederImport", annaLine.replace("Anna;Berger", "Erik;Eck") + ";;;x\n");
		ui.em.startTransaction();
		// Erik is added and the trailing line is dropped, so the count goes from 2 to 3.
		assertEquals(3, ui.em.getByConditionAsList(Mitglied.class, "", MAX).size());
		ui.em.closeTransaction();
	}

	private void importFile(String action, String content) throws Exception
	{
		// Started with later because the file chooser is modal and blocks until chosen.
		ClubUi.later(() -> window.getAction(action).actionPerformed(null));
		chooseFile(ClubUi.dialog(), content);
		// the import runs on the event thread
		ClubUi.onEdt(() -> null);
	}

	private void chooseFile(Dialog dialog, String content) throws Exception
	{
		File file = File.createTempFile("import", ".csv");
		file.deleteOnExit();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		JFileChooser chooser = ClubUi.find(dialog, JFileChooser.class).get(0);
		// Selects the temp file and approves it as a user would, on the event thread.
		ClubUi.onEdt(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); return null; });
		// Waits up to 5 s (100 × 50 ms) for the chooser dialog to close.
		for(int i = 0; i < 100 && dialog.isShowing(); i++)
			Thread.sleep(50);
	}

	private Configuration config()
	{
		return ConfigurationFactory.getInstance().getConfiguration("application");
	}

	private Mitglied mitglied(String vorname, String nachname, Date geburtsdatum)
	{
		Mitglied m = new Mitglied();
		m.getVorname().setValue(vorname);
		m.getNachname().setValue(nachname);
		m.getGeburtsdatum().setValue(geburtsdatum);
		m.getStatus().setValue(aktiv);
		// Each member gets a number built from the surname's hash code.
		m.getMitgliedsnummer().setValue("" + nachname.hashCode());
		return m;
	}

	private void exclude(String type, Mitglied m) throws Exception
	{
		store(m);
		// Lists the already stored member under the given type, such as rank or course, so that
		// the matching report leaves him out.
		ExcludeList list = new ExcludeList();
		list.setType(type);
		list.add(m);
		store(list);
	}

	private void dienst(Date datum, Dienstart art, Zielgruppe zielgruppe, double stunden, Mitglied... teilnehmer) throws Exception
	{
		Dienst d = new Dienst();
		d.getDatum().setValue(datum);
		d.getDienstart().setValue(art);
		d.getZielgruppe().setValue(zielgruppe);
		d.getBeginn().setValue(new Time(18.0));
		// Starts at 18:00 and runs for the given hours, so stunden = 2 ends at 20:00.
		d.getEnde().setValue(new Time(18.0 + stunden));
		d.getTeilnehmer().setValue(new ArrayList<Mitglied>(Arrays.asList(teilnehmer)));
		store(d);
	}

	/**
	 * A device bought 15.01.2023 with the inspection type, inspected 01.03.2024; stored.
	 */
	private Geraet geraet(String bezeichnung, String inventarnummer, PruefungsTyp typ) throws Exception
	{
		Geraet g = new Geraet();
		g.getBezeichnung().setValue(bezeichnung);
		g.getTyp().setValue("PA");
		g.getInventarnummer().setValue(inventarnummer);
		g.getBeschaffung().setValue(date(2023, 1, 15));
		if(typ != null)
			g.getPruefungsTypen().add(typ);
		store(g);
		if(typ != null)
		{
			ui.em.startTransaction();
			// The inspection extension is loaded from the database before an inspection is added
			// to it.
			GeraetDAO.getInstance().loadErweiterungen(g);
			PruefungsErweiterung pe = (PruefungsErweiterung) g.getErweiterung(PruefungsErweiterung.class);
			Pruefung p = new Pruefung();
			p.getPruefungsTyp().setValue(typ);
			p.getTermin().setValue(date(2024, 3, 1));
			p.setPruefungsErweiterung(pe);
			pe.getPruefungen().add(p);
			// The extension and the new inspection are stored in the same transaction.
			ui.em.store(pe, MAX);
			ui.em.store(p, MAX);
			ui.em.closeTransaction();
		}
		return g;
	}

	private void store(Object o) throws Exception
	{
		ui.em.startTransaction();
		ui.em.store(o, MAX);
		ui.em.closeTransaction();
	}

	private static Date date(int year, int month, int day)
	{
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	/**
	 * The newest temp file of that name written since the test began; waits for it.
	 */
	private File written(String prefix, String suffix) throws Exception
	{
		File dir = new File(System.getProperty("java.io.tmpdir"));
		// Polls for up to 10 s (200 × 50 ms).
		for(int i = 0; i < 200; i++)
		{
			File newest = null;
			for(File f : dir.listFiles())
			{
				// Keeps the newest file with the prefix and suffix modified since started; older
				// files from earlier runs or earlier steps are skipped.
				if(f.getName().startsWith(prefix) && f.getName().endsWith(suffix) && f.lastModified() >= started
						&& (newest == null || f.lastModified() > newest.lastModified()))
					newest = f;
			}
			// An empty file may still be in the middle of being written, so the loop keeps
			// polling.
			if(newest != null && newest.length() > 0)
			{
				// the action that writes it runs on the event thread: until it is done
				ClubUi.onEdt(() -> null);
				// One millisecond past this file, so the next call in the same test returns only a
				// later file.
				started = newest.lastModified() + 1;
				return newest;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + prefix + "*" + suffix + " written");
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static String content(File odt) throws Exception
	{
		try (ZipFile zip = new ZipFile(odt))
		{
			// An ODT document is a zip archive; its text is in the entry content.xml.
			return new String(zip.getInputStream(zip.getEntry("content.xml")).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String listed(Dialog dialog)
	{
		@SuppressWarnings("unchecked")
		JList<Object> list = ClubUi.find(dialog, JList.class).get(0);
		List<String> texts = new ArrayList<String>();
		for(int i = 0; i < list.getModel().getSize(); i++)
		{
			// Each entry is rendered with the list's own renderer, so the strings match what the
			// dialog shows; a non-label renderer falls back to the element's toString.
			Component c = list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(i), i, false, false);
			texts.add(c instanceof javax.swing.JLabel ? ((javax.swing.JLabel) c).getText() : "" + list.getModel().getElementAt(i));
		}
		return texts.toString();
	}

}
