/*
 * Runs the automatic member deletion job against an H2 database opened from the shipped mapping in
 * a temporary folder, and checks what it removes. Each test first stores a club, members and their
 * course and fee extensions in one transaction, then runs the job with the static
 * RuntimeUpdate.finished flag raised and later restored, then opens a new transaction to read the
 * outcome. The second test runs the job in its own thread while the test's session holds an
 * uncommitted change, and afterwards proves that the affected member's object lock can still be
 * taken.
 */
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
import de.bramezo.util.rcp.ObjectLock;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.Verein;
import de.bramezo.verein.banking.BeitragsErweiterung;
import de.bramezo.verein.lehrgang.LehrgangsErweiterung;
import de.bramezo.verein.lehrgang.LehrgangsTeilnahme;

public class AutoDeleteMitgliederTest
{
	/**
	 * Largest int, passed as the numeric argument of store and getByCondition; some calls pass 0
	 * instead.
	 */
	private static final int MAX = Integer.MAX_VALUE;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private EntityManager em;

	/**
	 * Date the given number of months before now, same day and time; monthsAgo(7) against a
	 * six-month period lies one month past it.
	 */
	private static Date monthsAgo(int months)
	{
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -months);
		return cal.getTime();
	}

	/**
	 * Stores a member with the given death and exit dates, either of which may be null, plus a
	 * course extension holding one participation and a fee extension with a debit note IBAN, so a
	 * deletion has dependent rows to remove. Callers here call it inside an open transaction on
	 * em.
	 */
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
		// Fetched before the run so the debit note's id is known; afterwards getByPrimaryKey must
		// return null for it, so the note row itself goes, unlike the member, which stays and is
		// only flagged.
		DebitNote lastschrift = em.getByCondition(BeitragsErweiterung.class, "mitglied_id='" + ausgetreten.getId() + "'", MAX).getLastschrift();
		em.closeTransaction();

		// The flag is static: the old value is saved and put back in finally so a failing run
		// cannot leave it raised for later tests.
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
		// With a six-month period, seven months after death and twelve after leaving are due,
		// while two months after leaving is not.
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

	/**
	 * A run that fails, here on a row another session is changing, leaves the member it locked
	 * free for editing: the member due for deletion, and the one whose extensions are deleted.
	 */
	@Test(timeout = 30000)
	public void failedRunLeavesTheMemberUnlocked() throws Exception
	{
		em = ShippedMapping.open(folder.getRoot());
		em.startTransaction();
		Verein verein = new Verein(new AuthenticationContext());
		em.store(verein, MAX);
		Mitglied verstorben = mitglied("Vera", monthsAgo(7), null);
		Mitglied geloescht = mitglied("Gerd", null, null);
		geloescht.delete(false);
		em.store(geloescht, 0);
		em.closeTransaction();

		// no deletion period: only the extensions of the member deleted before are due
		runWhileChanged(em.getByCondition(LehrgangsErweiterung.class, "mitglied_id='" + geloescht.getId() + "'", MAX));
		// The failing run worked on this member's extensions, so it is this member's lock that
		// must be free again.
		assertUnlocked(geloescht);
		verein.getAutoDeleteMonth().setValue(6);
		em.store(verein, MAX);
		// Now the deceased member is due, and the test holds that member's row changed while the
		// job runs.
		runWhileChanged(verstorben);
		assertUnlocked(verstorben);
		em.startTransaction();
		// The run failed, so the deceased member is still not flagged deleted.
		assertFalse(isDeleted(verstorben));
		em.closeTransaction();
	}

	/**
	 * Runs the deletion in a thread of its own, as the platform does, while another session has
	 * changed the object and not yet committed.
	 */
	private void runWhileChanged(Object changed) throws Exception
	{
		// The change sits in em's open transaction and is rolled back only after join, so the job
		// meets the row while it is held.
		em.startTransaction();
		em.store(changed, 0);
		boolean finished = RuntimeUpdate.finished;
		RuntimeUpdate.finished = true;
		Thread runner = new Thread(new AutoDeleteMitglieder());
		runner.start();
		runner.join();
		RuntimeUpdate.finished = finished;
		em.rollbackTransaction();
	}

	/**
	 * Waits while another thread holds the member's lock: the test's timeout then fails it.
	 */
	private void assertUnlocked(Mitglied m)
	{
		// Taking and releasing the lock right away leaves it free for later steps.
		ObjectLock.getInstance().lock(em.getCacheKey(m));
		ObjectLock.getInstance().unlock(em.getCacheKey(m), false);
	}
}
