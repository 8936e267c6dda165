/*
 * Exercises the club data service end to end through the TestServer rule: the handler is
 * registered before each test, data is seeded directly through server.em, and calls go through a
 * proxy from server.connect with a session id from server.login. The tests cover searching and
 * storing members, duties, devices, the club and its lists; writing statistics HTML files;
 * refusing calls whose GUID is not a session; storing under a user with the duty write permission;
 * and reporting database errors, which they force by renaming tables with raw SQL. Each refused
 * call must surface as RemoteCallException.
 */
package de.bramezo.verein.rcp.service;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import de.bramezo.authentication.rcp.RemoteLogin;
import de.bramezo.authentication.rcp.service.TestServer;
import de.bramezo.remotecall.RemoteCallException;
import de.bramezo.util.GUID;
import de.bramezo.util.Time;
import de.bramezo.verein.Constants;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.MitgliedsErweiterung;
import de.bramezo.verein.Verein;
import de.bramezo.verein.banking.BeitragsArt;
import de.bramezo.verein.banking.BeitragsErweiterung;
import de.bramezo.verein.dienst.Dienst;
import de.bramezo.verein.dienst.DienstErweiterung;
import de.bramezo.verein.dienst.Dienstart;
import de.bramezo.verein.dienst.Zielgruppe;
import de.bramezo.verein.dienstgrad.Dienstgrad;
import de.bramezo.verein.ehrung.Ehrung;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.geraet.GeraeteErweiterung;
import de.bramezo.verein.geraet.Pruefung;
import de.bramezo.verein.geraet.PruefungsErweiterung;
import de.bramezo.verein.lehrgang.Lehrgang;
import de.bramezo.verein.objects.Geschlecht;
import de.bramezo.verein.objects.Status;
import de.bramezo.verein.rcp.VereinsService;
import de.bramezo.verein.rules.AgeRule;
import de.bramezo.verein.rules.StatusRule;

/**
 * The club's data service as a client on another installation calls it over RemoteCall.
 */
public class VereinsServiceTest
{
	/**
	 * Largest int, passed as the numeric argument of server.em.store.
	 */
	private static final int MAX = Integer.MAX_VALUE;

	@Rule
	public TestServer server = new TestServer();

	/**
	 * Runs before each test, so the handler is bound to the VereinsService interface before any
	 * proxy call.
	 */
	@Before
	public void register()
	{
		server.register(VereinsService.class, new VereinsServiceHandler());
	}

	/**
	 * GregorianCalendar counts months from 0, so the month is shifted: date(2024, 5, 3) gives May
	 * 3, 2024 at local midnight.
	 */
	private static Date date(int year, int month, int day)
	{
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	/**
	 * Stores the status directly through the server's entity manager, outside the remote service,
	 * so it exists before any client call.
	 */
	private Status status(String name) throws Exception
	{
		Status status = new Status();
		status.getName().setValue(name);
		server.em.store(status, MAX);
		return status;
	}

	/**
	 * Builds an unsaved member; the tests store it either through the service or through
	 * server.em.
	 */
	private static Mitglied mitglied(String vorname, String nachname, Status status)
	{
		Mitglied m = new Mitglied();
		m.getVorname().setValue(vorname);
		m.getNachname().setValue(nachname);
		m.getStatus().setValue(status);
		return m;
	}

	/**
	 * Job "Club data service over remote call".
	 */
	@Test
	public void findsAndStoresTheClubsData() throws Exception
	{
		Status aktiv = status("Aktiv");
		Status passiv = status("Passiv");
		BeitragsArt beitrag = new BeitragsArt();
		beitrag.getBeitragsart().setValue("Erwachsene");
		server.em.store(beitrag, MAX);
		Mitglied geloescht = mitglied("Anton", "Abel", aktiv);
		geloescht.setDeleted(true);
		// Stored flagged deleted; its first name also matches the later search for 'an', so the
		// single hit there shows deleted members are left out.
		server.em.store(geloescht, MAX);
		GUID sid = server.login();
		VereinsService service = server.connect(VereinsService.class);

		// a new member: its extensions come from the server, the client fills them and changes the
		// member before storing both
		Mitglied anna = mitglied("Anna", "Berger", aktiv);
		// The server supplies the member's extensions; the test takes the first as the fee
		// extension and sets its fee type before storing.
		List<MitgliedsErweiterung> erweiterungen = service.getErweiterungen(sid, anna);
		((BeitragsErweiterung) erweiterungen.get(0)).getBeitragsArt().setValue(beitrag);
		anna.getBeruf().setValue("Schreinerin");
		service.store(sid, anna, erweiterungen, null, null);
		// Stored with an empty extension list, which the service accepts.
		service.store(sid, mitglied("Bernd", "Brandt", passiv), new ArrayList<MitgliedsErweiterung>(), null, null);

		Mitglied template = new Mitglied();
		template.getVorname().setValue("an");
		List<Mitglied> found = service.findMitglieder(sid, template);
		// Only the live member matches: the lowercase 'an' still finds 'Anna', and the deleted
		// 'Anton' is left out.
		assertEquals(1, found.size());
		assertEquals("Schreinerin", found.get(0).getBeruf().getValue());
		// Reading the found member's extensions again returns the fee type set on the client
		// before storing.
		assertEquals(beitrag, ((BeitragsErweiterung) service.getErweiterungen(sid, found.get(0)).get(0)).getBeitragsArt().getValue());
		template = new Mitglied();
		template.getStatus().setValue(passiv);
		assertEquals("Bernd", service.findMitglieder(sid, template).get(0).getVorname().getValue());

		// a duty with its participant, a device and its inspection
		Dienstart uebung = new Dienstart();
		uebung.getName().setValue("Übung");
		service.store(sid, uebung);
		Dienst dienst = new Dienst();
		dienst.getDatum().setValue(date(2024, 5, 3));
		dienst.getDienstart().setValue(uebung);
		dienst.getTeilnehmer().setValue(new ArrayList<Mitglied>(Arrays.asList(found.get(0))));
		service.store(sid, dienst, new ArrayList<DienstErweiterung>());
		Dienst dtemplate = new Dienst();
		dtemplate.getDienstart().setValue(uebung);
		// The template carries only the duty type, so the one stored duty of that type comes back
		// with its participant.
		List<Dienst> dienste = service.findDienste(sid, dtemplate);
		assertEquals(1, dienste.size());
		assertEquals("Anna", dienste.get(0).getTeilnehmer().getValue().get(0).getVorname().getValue());

		Geraet geraet = new Geraet();
		geraet.getBezeichnung().setValue("Atemschutzgerät");
		geraet.getInventarnummer().setValue("A-1");
		List<GeraeteErweiterung> gerw = service.getErweiterungen(sid, geraet);
		service.store(sid, geraet, gerw);
		Pruefung pruefung = new Pruefung();
		// The inspection is tied to the first device extension the server returned, which the test
		// casts to the inspection extension.
		pruefung.setPruefungsErweiterung((PruefungsErweiterung) gerw.get(0));
		pruefung.getTermin().setValue(date(2024, 6, 1));
		service.store(sid, pruefung);
		Geraet gtemplate = new Geraet();
		gtemplate.getBezeichnung().setValue("atem");
		// Lowercase 'atem' finds the device by part of its name regardless of case.
		assertEquals("A-1", service.findGeraet(sid, gtemplate).get(0).getInventarnummer().getValue());
		server.em.startTransaction();
		// Read straight from the server's database to prove the inspection, stored on its own,
		// landed with its date.
		assertEquals(date(2024, 6, 1), server.em.getByPrimaryKey(Pruefung.class, pruefung.getId()).getTermin().getValue());
		server.em.closeTransaction();

		// the club, honours, ranks and courses with the rules the proposals read
		Verein verein = service.getVerein(sid);
		verein.getAutoDeleteMonth().setValue(6);
		service.store(sid, verein);
		assertEquals(6, service.getVerein(sid).getAutoDeleteMonth().getValue().intValue());
		Ehrung ehrung = new Ehrung();
		ehrung.getName().setValue("25 Jahre");
		service.store(sid, Arrays.asList(ehrung), Collections.<Ehrung>emptyList());
		Lehrgang lehrgang = new Lehrgang();
		lehrgang.getName().setValue("Truppmann");
		lehrgang.setRule(new AgeRule(16));
		service.storeLehrgaenge(sid, Arrays.asList(lehrgang), Collections.<Lehrgang>emptyList());
		Dienstgrad dienstgrad = new Dienstgrad();
		dienstgrad.getName().setValue("Feuerwehrmann");
		dienstgrad.setRule(new StatusRule(aktiv));
		service.storeDienstgrade(sid, Arrays.asList(dienstgrad), Collections.<Dienstgrad>emptyList());

		assertEquals(2, service.getAllStatus(sid).size());
		assertEquals(Arrays.asList(uebung), service.getAllDienstart(sid));
		assertEquals(Arrays.asList(beitrag), service.getAllBeitragsArt(sid));
		assertEquals(Arrays.asList(ehrung), service.getAllEhrung(sid));
		assertEquals(16, ((AgeRule) service.getAllLehrgang(sid).get(0).getRule()).getMinAge());
		Mitglied aktivesMitglied = mitglied("Carl", "Clausen", aktiv);
		// The stored rank rule checks for the active status, so it holds for an unsaved member
		// carrying that status; evaluate gets an empty map here.
		assertTrue(service.getAllDienstgrad(sid).get(0).getRule().evaluate(aktivesMitglied, new HashMap<String, Object>()));
		// a changed rule of a stored rank is stored
		dienstgrad.setRule(new AgeRule(60));
		service.storeDienstgrade(sid, Arrays.asList(dienstgrad), Collections.<Dienstgrad>emptyList());
		assertEquals(60, ((AgeRule) service.getAllDienstgrad(sid).get(0).getRule()).getMinAge());

		try
		{
			// A fresh random GUID is no session, so the call must fail with RemoteCallException.
			service.findMitglieder(new GUID(), template);
			fail("a call without a session was served");
		}
		catch (RemoteCallException expected)
		{
		}
	}

	/**
	 * Job "Service statistics".
	 */
	@Test
	public void statisticsWriteTheirHtmlFiles() throws Exception
	{
		Status aktiv = status("Aktiv");
		Dienstart uebung = new Dienstart();
		uebung.getName().setValue("Übung");
		server.em.store(uebung, MAX);
		Zielgruppe jugend = new Zielgruppe();
		jugend.getName().setValue("Jugend");
		Mitglied anna = mitglied("Anna", "Berger", aktiv);
		anna.getGeburtsdatum().setValue(date(1990, 3, 5));
		anna.getGeschlecht().setValue(Geschlecht.WEIBLICH);
		anna.getBeruf().setValue("Schreinerin");
		server.em.store(anna, MAX);
		Dienst dienst = new Dienst();
		dienst.getDatum().setValue(date(2024, 5, 3));
		dienst.getDienstart().setValue(uebung);
		dienst.getZielgruppe().setValue(jugend);
		// The duty runs from 19 to 21.5, that is 2.5 hours, which the duty statistics print as
		// 02:30.
		dienst.getBeginn().setValue(new Time(19));
		dienst.getEnde().setValue(new Time(21.5));
		dienst.getTeilnehmer().setValue(new ArrayList<Mitglied>(Arrays.asList(anna)));
		server.em.store(dienst, MAX);
		GUID sid = server.login();
		VereinsService service = server.connect(VereinsService.class);
		HashMap<String, String> keywords = new HashMap<String, String>();

		// For this data the preparation step returns an empty list before the file is created.
		assertEquals(Collections.emptyList(), service.prepareDienstStatistik(sid, date(2024, 1, 1), date(2024, 12, 31), jugend));
		// The create call returns the path of the written HTML file, which read loads as UTF-8.
		String html = read(service.createDienstStatistik(sid, date(2024, 1, 1), date(2024, 12, 31), jugend, keywords));
		assertTrue(html, html.contains("Freiwillige Feuerwehr Testdorf"));
		assertTrue(html, html.contains("für Jugend"));
		assertTrue(html, html.contains("<tr><td>Übung</td><td>1</td><td>1</td><td>02:30</td><td>02:30</td></tr>"));
		assertTrue(html, html.contains("<td>Anna</td><td>Berger</td><td>1 (02:30h)</td>"));

		// Reference date 2025-01-01: the member born 1990-03-05 has not yet had that year's
		// birthday, so her age is 2025 - 1990 - 1 = 34, the age in the rows below.
		assertEquals(Collections.emptyList(), service.prepareMitgliederStatistik(sid, date(2025, 1, 1), null));
		String file = service.createMitgliederStatistik(sid, date(2025, 1, 1), null, keywords);
		html = read(file);
		assertTrue(html, html.contains("<tr><td>Aktiv</td><td>1</td><td>0</td><td>1</td><td>34</td></tr>"));
		assertTrue(html, html.contains("<tr><td>34</td><td>1</td><td>1</td><td>Anna Berger</td></tr>"));
		// Chart images and the sorting script are written beside the HTML file and must not be
		// empty.
		for (String chart : new String[] { "alter.jpg", "status.jpg", "fuehrerschein.jpg", "Berufe.jpg", "Berufe2.jpg" })
		{
			assertTrue(chart, new File(new File(file).getParentFile(), chart).length() > 0);
		}
		assertTrue(new File(new File(file).getParentFile(), "sorttable.js").length() > 0);

		// The birthday list shows the same age 34 in brackets before the name.
		html = read(service.createGeburtstagsListe(sid, date(2025, 1, 1), keywords));
		assertTrue(html, html.contains("(34) Anna Berger"));
	}

	/**
	 * The members of a target group's duties are given for a valid session alone.
	 */
	@Test
	public void membersOfATargetGroupNeedASession() throws Exception
	{
		VereinsService service = server.connect(VereinsService.class);
		// No login happens here; a random GUID is an unknown session.
		assertRefused(() -> service.findMitglieder(new GUID(), new Zielgruppe(), 12));
	}

	/**
	 * The extensions of a member, duty or device are given for a valid session alone.
	 */
	@Test
	public void extensionsNeedASession() throws Exception
	{
		VereinsService service = server.connect(VereinsService.class);
		assertRefused(() -> service.getErweiterungen(new GUID(), new Mitglied()));
		assertRefused(() -> service.getErweiterungen(new GUID(), new Dienst()));
		assertRefused(() -> service.getErweiterungen(new GUID(), new Geraet()));
	}

	/**
	 * A user who may edit duties alone stores a type of duty.
	 */
	@Test
	public void dutyEditorStoresTypesOfDuty() throws Exception
	{
		GUID sid = server.login();
		// Creates a user with the duty write permission, through the admin session.
		server.storeUserWith(sid, Constants.WRITE_DIENST_PERMISSION, "dienste", "dienste");
		// Logs in as that user over the remote login service to get a separate session id.
		GUID dienstSid = server.connect(RemoteLogin.class).login("dienste", "dienste".toCharArray()).getId();

		VereinsService service = server.connect(VereinsService.class);
		Dienstart uebung = new Dienstart();
		uebung.getName().setValue("Übung");
		service.store(dienstSid, uebung);
		// Read back through the admin session to confirm the store under the other session took
		// effect.
		assertEquals(Arrays.asList(uebung), service.getAllDienstart(sid));
	}

	/**
	 * A database error while searching duties reaches the caller.
	 */
	@Test
	public void failedSearchOfDutiesIsReported() throws Exception
	{
		GUID sid = server.login();
		VereinsService service = server.connect(VereinsService.class);
		// Renaming the table makes every query on Dienst fail in the database.
		sql("ALTER TABLE Dienst RENAME TO Dienst_alt");
		assertRefused(() -> service.findDienste(sid, new Dienst()));
	}

	/**
	 * After a member could not be stored, another client stores him.
	 */
	@Test(timeout = 30000)
	public void failedStoreOfAMemberLeavesItUnlocked() throws Exception
	{
		Mitglied anna = mitglied("Anna", "Berger", status("Aktiv"));
		GUID sid = server.login();
		// The first store fails because the member table is renamed; renaming it back lets the
		// second store succeed, and the 30 second timeout fails the test if the failed store left
		// the member locked.
		sql("ALTER TABLE Mitglied RENAME TO Mitglied_alt");
		List<MitgliedsErweiterung> none = new ArrayList<MitgliedsErweiterung>();
		// store returns nothing, so the lambda returns null to fit Callable.
		assertRefused(() -> { server.connect(VereinsService.class).store(sid, anna, none, null, null); return null; });
		sql("ALTER TABLE Mitglied_alt RENAME TO Mitglied");
		// A new proxy per call, as another client would use.
		server.connect(VereinsService.class).store(sid, anna, none, null, null);
		Mitglied template = new Mitglied();
		template.getVorname().setValue("Anna");
		assertEquals(1, server.connect(VereinsService.class).findMitglieder(sid, template).size());
	}

	/**
	 * Runs a raw SQL statement on the server's own connection inside a transaction, bypassing the
	 * service.
	 */
	private void sql(String statement) throws Exception
	{
		server.em.startTransaction();
		server.em.getConnection().createStatement().execute(statement);
		server.em.closeTransaction();
	}

	/**
	 * Passes only when the call throws RemoteCallException; a call that returns reaches fail.
	 */
	private static void assertRefused(Callable<?> call) throws Exception
	{
		try
		{
			call.call();
			fail("served");
		}
		catch (RemoteCallException expected)
		{
		}
	}

	private static String read(String file) throws Exception
	{
		// Decoded as UTF-8 so the umlauts in expected strings such as 'Übung' and 'für' compare
		// equal.
		return new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
	}
}
