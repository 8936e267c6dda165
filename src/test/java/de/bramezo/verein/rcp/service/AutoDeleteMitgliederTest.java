package de.bramezo.verein.rcp.service;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bramezo.authentication.AuthenticationContext;
import de.bramezo.banking.DebitNote;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.ShippedMapping;
import de.bramezo.update.RuntimeUpdate;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.Verein;
import de.bramezo.verein.banking.BeitragsErweiterung;
import de.bramezo.verein.lehrgang.LehrgangsErweiterung;
import de.bramezo.verein.lehrgang.LehrgangsTeilnahme;

public class AutoDeleteMitgliederTest
{
	private static final int MAX = Integer.MAX_VALUE;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private EntityManager em;

	private static Date monthsAgo(int months)
	{
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -months);
		return cal.getTime();
	}

	private Mitglied mitglied(String name, Date verstorben, Date ausgetreten) throws Exception
	{
		Mitglied m = new Mitglied();
		m.getVorname().setValue(name);
		m.getNachname().setValue("Muster");
		m.getVerstorbenAm().setValue(verstorben);
		m.getAustrittsdatum().setValue(ausgetreten);
		em.store(m, MAX);
		LehrgangsErweiterung lerw = new LehrgangsErweiterung();
		lerw.setMitglied(m);
		LehrgangsTeilnahme teilnahme = new LehrgangsTeilnahme();
		teilnahme.setErweiterung(lerw);
		lerw.add(teilnahme);
		em.store(lerw, MAX);
		BeitragsErweiterung berw = new BeitragsErweiterung();
		berw.setMitglied(m);
		berw.getLastschrift().getIBAN().setValue("DE02120300000000202051");
		em.store(berw, MAX);
		return m;
	}

	private boolean isDeleted(Mitglied m) throws Exception
	{
		return em.getByPrimaryKey(Mitglied.class, m.getId()).isDeleted();
	}

	/**
	 * Job "Automatic deletion", as the platform runs the runner once the runtime updates are done.
	 */
	@Test
	public void deletesMembersGoneLongerThanTheClubsPeriod() throws Exception
	{
		em = ShippedMapping.open(folder.getRoot());
		em.startTransaction();
		Verein verein = new Verein(new AuthenticationContext());
		verein.getAutoDeleteMonth().setValue(6);
		em.store(verein, MAX);
		Mitglied verstorben = mitglied("Vera", monthsAgo(7), null);
		Mitglied ausgetreten = mitglied("Anton", null, monthsAgo(12));
		Mitglied kuerzlich = mitglied("Karl", null, monthsAgo(2));
		DebitNote lastschrift = em.getByCondition(BeitragsErweiterung.class, "mitglied_id='" + ausgetreten.getId() + "'", MAX).getLastschrift();
		em.closeTransaction();

		boolean finished = RuntimeUpdate.finished;
		RuntimeUpdate.finished = true;
		try
		{
			new AutoDeleteMitglieder().run();
		}
		finally
		{
			RuntimeUpdate.finished = finished;
		}

		em.startTransaction();
		assertTrue(isDeleted(verstorben));
		assertTrue(isDeleted(ausgetreten));
		assertFalse(isDeleted(kuerzlich));
		LehrgangsErweiterung lerw = em.getByCondition(LehrgangsErweiterung.class, "mitglied_id='" + ausgetreten.getId() + "'", MAX);
		assertTrue(lerw.isDeleted());
		assertEquals(0, lerw.getLehrgangsteilnahmen().size());
		assertEquals(0, em.getByConditionAsList(LehrgangsTeilnahme.class, "erweiterung_id='" + lerw.getId() + "'").size());
		assertTrue(em.getByCondition(BeitragsErweiterung.class, "mitglied_id='" + ausgetreten.getId() + "'", MAX).isDeleted());
		assertNull(em.getByPrimaryKey(DebitNote.class, lastschrift.getId()));
		assertFalse(em.getByCondition(LehrgangsErweiterung.class, "mitglied_id='" + kuerzlich.getId() + "'", MAX).isDeleted());
		em.closeTransaction();
	}
}
