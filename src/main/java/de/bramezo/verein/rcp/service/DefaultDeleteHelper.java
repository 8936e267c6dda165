/*
 * Default delete helper that does nothing for a member itself and clears the dependent data of
 * three extension kinds, each within its own transaction. Rank and course extensions lose their
 * child records and are marked deleted. A contribution extension is deleted along with its debit
 * note, the payment history entries pointing at that note, and every debit note those entries
 * reference.
 */
package de.bramezo.verein.rcp.service;

import de.bramezo.banking.DebitNote;
import de.bramezo.banking.PaymentHistoryValue;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.validation.objects.VList;
import de.bramezo.verein.DeleteHelper;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.MitgliedsErweiterung;
import de.bramezo.verein.banking.BeitragsErweiterung;
import de.bramezo.verein.dienstgrad.DienstgradErweiterung;
import de.bramezo.verein.dienstgrad.DienstgradVerleihung;
import de.bramezo.verein.lehrgang.LehrgangsErweiterung;
import de.bramezo.verein.lehrgang.LehrgangsTeilnahme;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DefaultDeleteHelper implements DeleteHelper 
{
	private static final Log LOG = Log.getLogger(DefaultDeleteHelper.class);
	
	@Override
	public void delete(Mitglied m) {
		//Für das Mitglied selbst ist hier nichts zu tun
	}

	@Override
	public void delete(MitgliedsErweiterung me) {
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			if(me instanceof DienstgradErweiterung)
			{
				DienstgradErweiterung derw = (DienstgradErweiterung) me;
				VList<DienstgradVerleihung> list = derw.getDienstgradVerleihungen();
				// Iterates backwards, so removing the current element does not shift the indices
				// still to be visited.
				for(int i=list.size()-1;i>=0;i--)
				{
					DienstgradVerleihung obj = list.get(i);
					em.delete(obj);
					list.remove(obj);
				}
				// Marking the extension deleted stops the helper loop in AutoDeleteMitglieder from
				// calling further helpers.
				me.setDeleted(true);
			}
			else if(me instanceof LehrgangsErweiterung)
			{
				LehrgangsErweiterung derw = (LehrgangsErweiterung) me;
				VList<LehrgangsTeilnahme> list = derw.getLehrgangsteilnahmen();
				for(int i=list.size()-1;i>=0;i--)
				{
					LehrgangsTeilnahme obj = list.get(i);
					em.delete(obj);
					list.remove(obj);
				}
				me.setDeleted(true);
			}
			else if(me instanceof BeitragsErweiterung)
			{
				BeitragsErweiterung derw = (BeitragsErweiterung) me;
				// The debit note is read before the extension is deleted and stored.
				DebitNote lastschrift = derw.getLastschrift();
				derw.delete();
				em.store(derw);
				List<PaymentHistoryValue> phistory = em.getByConditionAsList(PaymentHistoryValue.class, "currentdebitnote_id='"+lastschrift.getId()+"'", Integer.MAX_VALUE);
				// A set ensures each debit note is deleted only once, even when several history
				// entries and the extension share it.
				Set<DebitNote> debitNotes = new HashSet<DebitNote>();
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
			// Any failure rolls back everything this call changed and is only logged, so the
			// caller never receives an exception.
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
