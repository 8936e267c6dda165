package de.bramezo.verein.rcp.service;

import de.bramezo.log.Log;
import de.bramezo.opa.ComplexCondition;
import de.bramezo.opa.Condition;
import de.bramezo.opa.ConditionGroup;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.Operator;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.Element;
import de.bramezo.trizia.Extension;
import de.bramezo.trizia.ExtensionManager;
import de.bramezo.trizia.ExtensionPoint;
import de.bramezo.update.RuntimeUpdate;
import de.bramezo.util.rcp.ObjectLock;
import de.bramezo.verein.DeleteHelper;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.MitgliedsErweiterung;
import de.bramezo.verein.Verein;
import de.bramezo.verein.funktionen.FunctionHistoryEntry;
import de.bramezo.verein.rcp.service.persistence.MitgliedDAO;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Background job that deletes members whose death or leaving date is older than the configured
 * number of months, then deletes the extensions of deleted members.
 */
public class AutoDeleteMitglieder implements Runnable
{
	private static final Log LOG = Log.getLogger(AutoDeleteMitglieder.class);

	public void run()
	{
		// Waits, polling once a second, until the runtime update has finished. An interrupt is
		// only logged and waiting continues.
		while(!RuntimeUpdate.finished)
		{
			try
			{
				Thread.sleep(1000);
			} catch (InterruptedException e)
			{
				LOG.debug("", e);
			}
		}
		EntityManager em = EntityManager.getDefaultEntityManager();
		int monate;
		try
		{
			em.startTransaction();
			Verein verein  = (Verein) em.getByCondition(Verein.class, "", Integer.MAX_VALUE);
			// A missing Verein or an unset month count leaves 0, which skips member deletion. The
			// extension cleanup at the end still runs.
			monate = 0;
			if(verein != null && verein.getAutoDeleteMonth().isNotNull())
			{
				monate = (Integer) verein.getAutoDeleteMonth().getValue();
			}
			if(monate > 0)
			{
				//Alle nicht gelöschten Mitglieder holen,
				//die verstorben sind oder ein Austrittsdatum haben.
				ConditionGroup cgroup = new ConditionGroup();
				Condition con = new Condition(null, "deleted", Operator.EQUALS, false);
				cgroup.addCondition(con);
				ConditionGroup orGroup = new ConditionGroup(ConditionGroup.Operator.OR);
				cgroup.addGroup(orGroup);
				con = new Condition(null, "verstorbenAm", Operator.NOT_NULL, "");
				orGroup.addCondition(con);
				con = new Condition(null, "austrittsdatum", Operator.NOT_NULL, "");
				orGroup.addCondition(con);
				
				ComplexCondition ccon = new ComplexCondition(em, Mitglied.class);
				ccon.setConditions(cgroup);
				List<Mitglied> items = em.getByComplexCondition(ccon);
				for(int im = 0; im < items.size(); im++)
				{
					Mitglied m = items.get(im);
					// The death date takes precedence over the leaving date. The query guarantees
					// that at least one of them is set.
					Date date = (Date) m.getVerstorbenAm().getValue();
					if(date == null)
					{
						date = (Date) m.getAustrittsdatum().getValue();
					}
					// Cutoff is now minus the configured months. For example, 6 months from 15 Aug
					// gives 15 Feb. Only dates strictly before the cutoff qualify.
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.MONTH, -monate);
					if(cal.getTimeInMillis() > date.getTime())
					{
						ObjectLock.getInstance().lock(em.getCacheKey(m));
						List<FunctionHistoryEntry> history = getHistory(em, m);
						MitgliedDAO.getInstance().loadErweiterungen(m);
						// Passes whether the member still has undeleted function history entries.
						m.delete(history.size() > 0);
						em.store(m, 0);
						ObjectLock.getInstance().unlock(em.getCacheKey(m), false);
					}
				}
			}
			// All member deletions commit together. Any exception rolls back the whole batch.
			em.closeTransaction();
		}
		catch (Exception e)
		{
			LOG.error("", e);
			try
			{
				em.rollbackTransaction();
			} catch (PersistenceException e1)
			{
				LOG.error("", e1);
			}
		}
		// Runs in its own transaction, even when member deletion failed or was skipped.
		deleteErweiterungen();
	}

	/**
	 * Deletes every undeleted extension whose member is already deleted, loading the member along
	 * with it.
	 */
	private void deleteErweiterungen()
	{
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			ConditionGroup cgroup = new ConditionGroup();
			Condition con = new Condition(null, "deleted", Operator.EQUALS, false);
			cgroup.addCondition(con);
			con = new Condition("mitglied", "deleted", Operator.EQUALS, true);
			cgroup.addCondition(con);
			
			ComplexCondition ccon = new ComplexCondition(em, MitgliedsErweiterung.class);
			ccon.setDepth(Integer.MAX_VALUE);
			ccon.setConditions(cgroup);
			String[] paths = {"mitglied"};
			ccon.setPaths(paths);
			List<MitgliedsErweiterung> items = em.getByComplexCondition(ccon);
			for(int im = 0; im < items.size(); im++)
			{
				MitgliedsErweiterung me = items.get(im);
				// The lock is keyed on the owning member, not on the extension.
				String cacheKey = em.getCacheKey(me.getMitglied());
				ObjectLock.getInstance().lock(cacheKey);
				deleteErweiterung(me);
				em.store(me, Integer.MAX_VALUE);
				ObjectLock.getInstance().unlock(cacheKey, false);
			}
			em.closeTransaction();
		}
		catch (Exception e)
		{
			LOG.error("", e);
			try
			{
				em.rollbackTransaction();
			} catch (PersistenceException e1)
			{
				LOG.error("", e1);
			}
		}
	}

	private void deleteErweiterung(MitgliedsErweiterung me) throws Exception
	{
		ExtensionPoint epoint = ExtensionManager.getExtensionPoint("de.bramezo.verein.deleteMitglied");
		List<Extension> extensions = epoint.getExtensions();
		// Helpers are tried in extension order until one marks the extension deleted. Later
		// helpers are then not called.
		for(int i = 0; i < extensions.size() && !me.isDeleted(); i++)
		{
			Extension ext = extensions.get(i);
			Element el = ext.getXml().selectSingleElement("deleteHelper");
			String classname = el.getAttribute("class");
			// Each helper class is created anew for every extension and needs a public no-argument
			// constructor.
			DeleteHelper deleteHelper = (DeleteHelper) Class.forName(classname).newInstance();
			deleteHelper.delete(me);
		}
	}
	
	/**
	 * Returns the member's undeleted function history entries.
	 */
	private List<FunctionHistoryEntry> getHistory(EntityManager em, Mitglied m) throws PersistenceException
	{
		ConditionGroup cgroup = new ConditionGroup();
		Condition con = new Condition(null, "mitglied", Operator.EQUALS, m);
		cgroup.addCondition(con);
		con = new Condition(null, "deleted", Operator.EQUALS, false);
		cgroup.addCondition(con);
		
		ComplexCondition ccon = new ComplexCondition(em, FunctionHistoryEntry.class);
		ccon.setConditions(cgroup);
		List<FunctionHistoryEntry> items = em.getByComplexCondition(ccon);
		return items;
	}
}
