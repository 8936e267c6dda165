package de.bramezo.verein.rcp.service;

import de.bramezo.banking.DebitNote;
import de.bramezo.banking.PaymentHistoryValue;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.validation.objects.VList;
import de.bramezo.verein.DeleteHelper;
import de.bramezo.verein.MitgliedsErweiterung;
import de.bramezo.verein.banking.BeitragsErweiterung;
import de.bramezo.verein.dienstgrad.DienstgradErweiterung;
import de.bramezo.verein.dienstgrad.DienstgradVerleihung;
import de.bramezo.verein.lehrgang.LehrgangsErweiterung;
import de.bramezo.verein.lehrgang.LehrgangsTeilnahme;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles rank, course and fee extensions. Any other type is left undeleted, so the caller tries
 * the next helper.
 */
public class DefaultDeleteHelper implements DeleteHelper
{
	private static final Log LOG = Log.getLogger(DefaultDeleteHelper.class);

	public void delete(MitgliedsErweiterung me)
	{
		// Uses its own transaction. Failures are logged and rolled back, not rethrown.
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			//Gleich alles löschen.
			if(me instanceof DienstgradErweiterung)
			{
				DienstgradErweiterung derw = (DienstgradErweiterung) me;
				VList<DienstgradVerleihung> list = derw.getDienstgradVerleihungen();
				// Iterates backwards so that removing an entry never shifts entries still to be
				// visited.
				for(int i = list.size() - 1; i >= 0; i--)
				{
					DienstgradVerleihung obj = (DienstgradVerleihung) list.get(i);
					em.delete(obj);
					list.remove(obj);
				}
				// Marking it deleted ends the caller's helper loop.
				me.setDeleted(true);
			}
			else if(me instanceof LehrgangsErweiterung)
			{
				LehrgangsErweiterung derw = (LehrgangsErweiterung) me;
				VList<LehrgangsTeilnahme> list = derw.getLehrgangsteilnahmen();
				for(int i = list.size() - 1; i >= 0; i--)
				{
					LehrgangsTeilnahme obj = (LehrgangsTeilnahme) list.get(i);
					em.delete(obj);
					list.remove(obj);
				}
				me.setDeleted(true);
			}
			else if(me instanceof BeitragsErweiterung)
			{
				BeitragsErweiterung derw = (BeitragsErweiterung) me;
				DebitNote lastschrift = derw.getLastschrift();
				derw.delete();
				em.store(derw);
				List<PaymentHistoryValue> phistory = em.getByConditionAsList(PaymentHistoryValue.class, "currentdebitnote_id='" + lastschrift.getId() + "'", Integer.MAX_VALUE);
				// A set, so a debit note shared by several history entries and the current one is
				// deleted only once.
				Set<DebitNote> debitNotes = new HashSet<>();
				for(PaymentHistoryValue ph : phistory)
				{
					em.delete(ph);
					debitNotes.add(ph.getCurrentDebitNote());
					debitNotes.add(ph.getDebitNote());
				}
				debitNotes.add(lastschrift);
				for(DebitNote dn : debitNotes)
				{
					em.delete(dn);
				}
			}
			em.closeTransaction();
		}
		catch (Exception ex)
		{
			LOG.error("", ex);
			try
			{
				em.rollbackTransaction();
			} catch (PersistenceException e)
			{
				LOG.error("", e);
			}
		}
	}
}
