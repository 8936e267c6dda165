/*
 * Checks that the club's model round-trips through the shipped object mapping on a fresh H2
 * database in a temporary folder. setUp opens a new entity manager before every test, and the
 * store helper writes a set of root objects in one transaction, relying on the mapping to reach
 * referenced objects such as statuses, fee types and devices. The tests then read objects back by
 * primary key, by string condition and by ComplexCondition queries built like the service's
 * searches, covering updates on a second store, deleted flags, extension loading through
 * MitgliedDAO, and users, roles, permissions and the club.
 */
package de.bramezo.verein.rcp.service.persistence;

import static org.junit.Assert.*;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bramezo.authentication.AuthenticationContext;
import de.bramezo.authentication.Permission;
import de.bramezo.authentication.Role;
import de.bramezo.authentication.User;
import de.bramezo.opa.AttributeByPath;
import de.bramezo.opa.ComplexCondition;
import de.bramezo.opa.Condition;
import de.bramezo.opa.ConditionGroup;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.Operator;
import de.bramezo.opa.ShippedMapping;
import de.bramezo.util.GUID;
import de.bramezo.util.Time;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.Verein;
import de.bramezo.verein.MitgliedsErweiterung;
import de.bramezo.verein.banking.BeitragsArt;
import de.bramezo.verein.banking.BeitragsErweiterung;
import de.bramezo.verein.banking.Zahlweise;
import de.bramezo.verein.dienst.Dienst;
import de.bramezo.verein.dienst.Zielgruppe;
import de.bramezo.verein.dienstgrad.DienstgradErweiterung;
import de.bramezo.verein.ehrung.Ehrung;
import de.bramezo.verein.ehrung.EhrungErweiterung;
import de.bramezo.verein.ehrung.EhrungVerleihung;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.geraet.Pruefung;
import de.bramezo.verein.geraet.PruefungsErweiterung;
import de.bramezo.verein.geraet.PruefungsResultat;
import de.bramezo.verein.geraet.PruefungsTyp;
import de.bramezo.verein.lehrgang.LehrgangsErweiterung;
import de.bramezo.verein.objects.Funktion;
import de.bramezo.verein.objects.Geschlecht;
import de.bramezo.verein.objects.Status;

/**
 * The club's model with the mapping the plugins ship, on a new H2 database.
 */
public class ClubDatabaseTest
{
	/**
	 * Largest int, passed as the numeric argument of store and getByCondition; some lookups pass 0
	 * instead.
	 */
	private static final int MAX = Integer.MAX_VALUE;

	/**
	 * A new temporary folder per test, so each test starts on an empty database.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private EntityManager em;

	@Before
	public void setUp()
	{
		// Runs after the rule has created the folder, so each test gets its own entity manager on
		// it.
		em = ShippedMapping.open(folder.getRoot());
	}

	private static Date date(int year, int month, int day)
	{
		// GregorianCalendar counts months from 0, so date(1990, 5, 10) gives May 10, 1990.
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	private static Mitglied mitglied(String vorname, String nachname, Status status)
	{
		Mitglied m = new Mitglied();
		m.getVorname().setValue(vorname);
		m.getNachname().setValue(nachname);
		m.getStatus().setValue(status);
		return m;
	}

	/**
	 * Builds an unsaved duty; participants are added one by one, and the target group may be null.
	 */
	private static Dienst dienst(Date datum, Zielgruppe zielgruppe, Mitglied... teilnehmer)
	{
		Dienst d = new Dienst();
		d.getDatum().setValue(datum);
		d.getZielgruppe().setValue(zielgruppe);
		for(Mitglied m : teilnehmer)
		{
			d.getTeilnehmer().add(m);
		}
		return d;
	}

	/**
	 * Stores every given object with MAX in a single transaction; objects reached only through
	 * references are expected to be stored with them.
	 */
	private void store(Object... objects) throws Exception
	{
		em.startTransaction();
		for(Object obj : objects)
		{
			em.store(obj, MAX);
		}
		em.closeTransaction();
	}

	/**
	 * Collects first names into a set so assertions ignore result order; duplicate names would
	 * collapse to one.
	 */
	private static Set<String> vornamen(List<Mitglied> mitglieder)
	{
		Set<String> names = new HashSet<String>();
		for(Mitglied m : mitglieder)
		{
			names.add(m.getVorname().getValue());
		}
		return names;
	}

	@Test
	public void storesAndLoadsTheModelAndUpdatesOnTheSecondStore() throws Exception
	{
		Status aktiv = new Status();
		aktiv.getName().setValue("Aktiv");
		Funktion kommandant = new Funktion();
		kommandant.getName().setValue("Kommandant");
		Mitglied anna = mitglied("Anna", "Huber", aktiv);
		anna.getGeschlecht().setValue(Geschlecht.WEIBLICH);
		anna.getGeburtsdatum().setValue(date(1990, 5, 10));
		anna.getFunktion1().setValue(kommandant);
		Mitglied bernd = mitglied("Bernd", "Maier", aktiv);

		BeitragsArt art = new BeitragsArt();
		art.getBeitragsart().setValue("Aktive");
		BeitragsErweiterung beitrag = new BeitragsErweiterung();
		beitrag.setMitglied(anna);
		beitrag.getBeitragsArt().setValue(art);
		beitrag.getZahlweise().setValue(Zahlweise.LASTSCHRIFT);
		beitrag.getLastschrift().getIBAN().setValue("DE02120300000000202051");
		Ehrung ehrung = new Ehrung();
		ehrung.getName().setValue("25 Jahre");
		EhrungVerleihung verleihung = new EhrungVerleihung();
		verleihung.setEhrung(ehrung);
		verleihung.getDatum().setValue(date(2015, 6, 1));
		EhrungErweiterung ehrungen = new EhrungErweiterung();
		ehrungen.setMitglied(anna);
		ehrungen.add(verleihung);

		PruefungsTyp typ = new PruefungsTyp();
		typ.getName().setValue("Sichtprüfung");
		typ.getInterval().setValue(12);
		Geraet geraet = new Geraet();
		geraet.getBezeichnung().setValue("Atemschutzgerät");
		geraet.getPruefungsTypen().add(typ);
		PruefungsErweiterung pruefungen = new PruefungsErweiterung();
		pruefungen.setGeraet(geraet);
		Pruefung pruefung = new Pruefung();
		pruefung.setPruefungsErweiterung(pruefungen);
		pruefung.getPruefungsTyp().setValue(typ);
		pruefung.getResultat().setValue(PruefungsResultat.EINSATZFAEHIG);
		pruefung.getTermin().setValue(date(2024, 2, 1));
		pruefungen.getPruefungen().add(pruefung);

		Dienst dienst = dienst(date(2024, 3, 1), null, anna, bernd);
		dienst.getBeginn().setValue(new Time(19.5));
		dienst.getGeraete().add(geraet);
		// Only five roots are passed; the status, function, fee type, honour, inspection type,
		// device and second member among others are reached through references, and the reads
		// below expect them back.
		store(anna, beitrag, ehrungen, pruefungen, dienst);

		Mitglied m = em.getByPrimaryKey(Mitglied.class, anna.getId());
		assertEquals("Aktiv", m.getStatus().getValue().getName().getValue());
		assertEquals("Kommandant", m.getFunktion1().getValue().getName().getValue());
		assertEquals(Geschlecht.WEIBLICH, m.getGeschlecht().getValue());
		assertEquals(date(1990, 5, 10), m.getGeburtsdatum().getValue());
		// The test loads the member's extensions by mitglied_id itself and attaches them; the fee
		// and the honour extension make two.
		m.getErweiterungen().addAll(em.getByConditionAsList(MitgliedsErweiterung.class, "mitglied_id='" + anna.getId() + "'"));
		assertEquals(2, m.getErweiterungen().size());
		BeitragsErweiterung b = m.getErweiterung(BeitragsErweiterung.class);
		assertEquals("Aktive", b.getBeitragsArt().getValue().getBeitragsart().getValue());
		assertEquals(Zahlweise.LASTSCHRIFT, b.getZahlweise().getValue());
		assertEquals("DE02120300000000202051", b.getLastschrift().getIBAN().getValue());
		EhrungErweiterung e = m.getErweiterung(EhrungErweiterung.class);
		EhrungVerleihung v = e.getEhrungVerleihungen().get(0);
		assertEquals("25 Jahre", v.getEhrung().getName().getValue());
		assertEquals(date(2015, 6, 1), v.getDatum().getValue());
		// The award's back reference resolves to the same extension instance that holds it, not a
		// second copy.
		assertSame(e, v.getErweiterung());

		Dienst d = em.getByPrimaryKey(Dienst.class, dienst.getId());
		assertEquals(new HashSet<String>(Arrays.asList("Anna", "Bernd")), vornamen(d.getTeilnehmer().getValue()));
		assertEquals(new Time(19.5), d.getBeginn().getValue());
		Geraet g = d.getGeraete().get(0);
		assertEquals("Atemschutzgerät", g.getBezeichnung().getValue());
		assertEquals("Sichtprüfung", g.getPruefungsTypen().get(0).getName().getValue());
		// The inspection extension is found by the device id it points to.
		PruefungsErweiterung pe = em.getByCondition(PruefungsErweiterung.class, "geraet_id='" + geraet.getId() + "'", MAX);
		Pruefung p = pe.getPruefungen().get(0);
		assertEquals(PruefungsResultat.EINSATZFAEHIG, p.getResultat().getValue());
		assertEquals(Integer.valueOf(12), p.getPruefungsTyp().getValue().getInterval().getValue());
		assertSame(pe, p.getPruefungsErweiterung());

		// a second store updates the rows; a deleted member is no longer found where the
		// editor looks for one of the same name
		m.getNachname().setValue("Berger");
		bernd.setDeleted(true);
		store(m, bernd);
		assertEquals("Berger", em.getByPrimaryKey(Mitglied.class, anna.getId()).getNachname().getValue());
		// Two rows with an empty condition: the second store updated the existing members, and the
		// deleted one is still there.
		assertEquals(2, em.getByConditionAsList(Mitglied.class, "").size());
		// 'deleted != true' keeps the renamed member and leaves out the one flagged deleted.
		assertNotNull(em.getByCondition(Mitglied.class, "vorname='Anna' AND nachname='Berger' AND deleted != true", 0));
		assertNull(em.getByCondition(Mitglied.class, "vorname='Bernd' AND nachname='Maier' AND deleted != true", 0));
	}

	@Test
	public void searchesAsTheServiceDoes() throws Exception
	{
		Status aktiv = new Status();
		aktiv.getName().setValue("Aktiv");
		Zielgruppe jugend = new Zielgruppe();
		jugend.getName().setValue("Jugend");
		Mitglied anna = mitglied("Anna", "Huber", aktiv);
		// Lowercase first name and no status: matched by the case-insensitive search but dropped
		// once the status condition is added.
		Mitglied andreas = mitglied("andreas", "Albers", null);
		Mitglied annette = mitglied("Annette", "Berg", aktiv);
		// Deleted, though its first name also starts with 'An'.
		annette.setDeleted(true);
		Mitglied bernd = mitglied("Bernd", "Maier", aktiv);
		// Only duties are passed; the members are stored as their participants.
		store(dienst(date(2024, 3, 1), jugend, anna, andreas), dienst(date(2024, 6, 1), null, annette),
				dienst(date(2023, 1, 1), jugend, bernd));

		// a member by the beginning of the first name, ignoring case, without the deleted ones
		ConditionGroup conditions = new ConditionGroup();
		Condition con = new Condition(null, "vorname", Operator.BEGINS_WITH, "AN");
		con.setIgnoreCase(true);
		conditions.addCondition(con);
		conditions.addCondition(new Condition(null, "deleted", Operator.NOT_EQUAL, true));
		ComplexCondition<Mitglied> cquery = new ComplexCondition<Mitglied>(em, Mitglied.class);
		cquery.setConditions(conditions);
		// 'AN' ignoring case matches Anna, andreas and Annette; the deleted condition drops
		// Annette.
		assertEquals(new HashSet<String>(Arrays.asList("Anna", "andreas")), vornamen(em.getByComplexCondition(cquery)));
		// The condition is added to the same group cquery already holds, so the next query sees
		// the status filter too.
		conditions.addCondition(new Condition(null, "status", Operator.EQUALS, aktiv));
		assertEquals(new HashSet<String>(Arrays.asList("Anna")), vornamen(em.getByComplexCondition(cquery)));

		// the members of a target group's duties since a date: ids over the list teilnehmer, then IN
		em.startTransaction();
		ComplexCondition<Dienst> query = new ComplexCondition<Dienst>(em, Dienst.class);
		// Joins the teilnehmer list, selects only its id column natively, and drops duplicate ids
		// with distinct.
		query.setPaths(new String[] { "teilnehmer" });
		query.setDistinct(true);
		conditions = new ConditionGroup();
		conditions.addCondition(new Condition(null, "zielgruppe", Operator.EQUALS, jugend));
		// Only the 2024-03-01 Jugend duty qualifies: the 2023 one is too early and the 2024-06-01
		// one has no target group, so the ids are those of Anna and andreas.
		conditions.addCondition(new Condition(null, "datum", Operator.GREATER_EQUAL, date(2024, 1, 1)));
		query.setConditions(conditions);
		query.setNative(Arrays.asList(new AttributeByPath("teilnehmer", "id")));
		ResultSet result = em.getByComplexConditionAsResultSet(query);
		List<GUID> ids = new ArrayList<GUID>();
		while(result.next())
		{
			ids.add(GUID.fromString(result.getString("id")));
		}
		cquery = new ComplexCondition<Mitglied>(em, Mitglied.class);
		conditions = new ConditionGroup();
		// IN over the collected ids loads the members themselves.
		conditions.addCondition(new Condition(null, "id", Operator.IN, ids));
		cquery.setConditions(conditions);
		assertEquals(new HashSet<String>(Arrays.asList("Anna", "andreas")), vornamen(em.getByComplexCondition(cquery)));
		em.closeTransaction();

		// the duties of a date range, ordered by date
		conditions = new ConditionGroup();
		conditions.addCondition(new Condition(null, "datum", Operator.GREATER_EQUAL, date(2024, 3, 1)));
		// Both bounds are inclusive, so the duty on 2024-03-01 counts; the 2023 duty falls
		// outside.
		conditions.addCondition(new Condition(null, "datum", Operator.LOWER_EQUAL, date(2024, 6, 30)));
		ComplexCondition<Dienst> dquery = new ComplexCondition<Dienst>(em, Dienst.class);
		// Ordered by the mapped datum attribute, ascending as the assertions expect.
		dquery.setOrderBy(em.getObjectMapper(Dienst.class).getAttribute("datum"));
		dquery.setConditions(conditions);
		List<Dienst> dienste = em.getByComplexCondition(dquery);
		assertEquals(2, dienste.size());
		assertEquals(date(2024, 3, 1), dienste.get(0).getDatum().getValue());
		assertEquals(date(2024, 6, 1), dienste.get(1).getDatum().getValue());
	}

	@Test
	public void loadErweiterungenAttachesOneOfEachDeclaredExtension() throws Exception
	{
		Mitglied anna = mitglied("Anna", "Huber", null);
		EhrungErweiterung stored = new EhrungErweiterung();
		stored.setMitglied(anna);
		stored.add(new EhrungVerleihung());
		store(anna, stored);

		Mitglied m = em.getByPrimaryKey(Mitglied.class, anna.getId());
		// Called twice to show a repeated call adds nothing: the total stays at four.
		MitgliedDAO.getInstance().loadErweiterungen(m);
		MitgliedDAO.getInstance().loadErweiterungen(m);
		// Four extensions: the stored honour extension plus a new fee, rank and course extension.
		assertEquals(4, m.getErweiterungen().size());
		EhrungErweiterung e = m.getErweiterung(EhrungErweiterung.class);
		assertEquals(stored.getId(), e.getId());
		assertEquals(1, e.getEhrungVerleihungen().size());
		for(Class<? extends MitgliedsErweiterung> c : Arrays.asList(BeitragsErweiterung.class, DienstgradErweiterung.class, LehrgangsErweiterung.class))
		{
			MitgliedsErweiterung neu = m.getErweiterung(c);
			assertSame(m, neu.getMitglied());
			// The added ones point back to the member but are not stored yet.
			assertFalse(em.exists(neu));
		}
	}

	@Test
	public void storesAUserWithRoleAndPermissionsAndTheClub() throws Exception
	{
		// as the first start of the program makes them: the role is stored a second time with
		// the permissions stored before
		AuthenticationContext context = new AuthenticationContext();
		Permission permission = new Permission(context);
		permission.setType("readMitgliedPermission");
		// The permission is stored on its own first, before the role refers to it.
		store(permission);
		Role role = new Role();
		role.getName().setValue("Administrator");
		role.setContext(context);
		User user = new User();
		user.getUsername().setValue("anna");
		user.setPassword("geheim");
		user.setContext(context);
		user.addRole(role);
		// Context, role and user go in one transaction; the role has no permission yet.
		store(context, role, user);
		role.addPermission(permission);
		// Stored a second time after the permission is added, so this store updates the existing
		// role and its permissions.
		store(role);
		Mitglied anna = mitglied("Anna", "Huber", null);
		Verein verein = new Verein(context);
		verein.getName().setValue("Feuerwehr Musterdorf");
		// The chairman is an unsaved member, stored through the club.
		verein.getVorsitzender().setValue(anna);
		verein.getAccount().getIBAN().setValue("DE02120300000000202051");
		store(verein);

		// An empty condition with a single stored user returns that user.
		User u = em.getByCondition(User.class, "", MAX);
		assertEquals("anna", u.getUsername().getValue());
		assertEquals("geheim", u.getPassword());
		Role r = u.getRoles().get(0);
		assertEquals("Administrator", r.getName().getValue());
		assertEquals(context.getId(), u.getContext().getId());
		Permission p = em.getByCondition(Permission.class, "context_id='" + context.getId() + "'", MAX);
		assertEquals("readMitgliedPermission", p.getType());
		// The permission read back grants access to the role loaded with the user, which shows the
		// second role store kept the link.
		assertTrue(p.isAccessAllowed(r));
		// The club is found by the id of its authentication context.
		Verein v = em.getByCondition(Verein.class, "authenticationContext_id='" + context.getId() + "'", MAX);
		assertEquals("Feuerwehr Musterdorf", v.getName().getValue());
		assertEquals("Anna", v.getVorsitzender().getValue().getVorname().getValue());
		assertEquals("DE02120300000000202051", v.getAccount().getIBAN().getValue());
	}
}
