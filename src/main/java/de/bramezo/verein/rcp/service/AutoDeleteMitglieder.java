/*
 * Runs once on a background thread. It soft-deletes members whose death or leaving date lies
 * further back than the club's configured number of months, then cleans up the extensions of
 * members already marked deleted. run waits for the runtime update flag and reads the month count
 * from the club record. It locks each qualifying member, marks it deleted, stores it and passes it
 * to every helper registered at the delete extension point. deleteErweiterungen then runs in a
 * separate transaction and hands each leftover extension to the same helpers until one marks it
 * deleted.
 */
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
 * Löscht die Mitglieder die vor x Monaten einen bestimmten Status hatten
 *
 * Mögliche Status sind:<br>
 * verstorben <br>
 * ausgetreten <br>
 *
 */
public class AutoDeleteMitglieder implements Runnable
{
	private static final Log LOG = Log.getLogger(AutoDeleteMitglieder.class);
	
	@Override
	public void run() 
	{
		//run wird nach dem Start in einem Thread ausgeführt.
		//Wir warten aber erstmal ein bisschen, bis alles fertig geladen ist...
		while(!RuntimeUpdate.finished)
		{
			try
			{
				// Polls once a second. An interrupt is only logged, so the loop keeps waiting
				// until the flag is set.
				Thread.sleep(1000);
			} catch (InterruptedException e)
			{
				LOG.debug("", e);
			}
		}
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			Verein verein = em.getByCondition(Verein.class, "", Integer.MAX_VALUE);
			// A missing club record, an empty setting or a value of zero all leave monate at 0.
			// That skips the member pass entirely, but the extension cleanup at the end still
			// runs.
			int monate=0;
			if(verein != null && verein.getAutoDeleteMonth().isNotNull())
				monate = verein.getAutoDeleteMonth().getValue().intValue();
			if(monate>0)
			{
				// The condition reads: not deleted AND (verstorbenAm set OR austrittsdatum set).
				// The OR group is nested inside the AND group.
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
				for(int im=0; im<items.size(); im++)
				{
					Mitglied m = items.get(im);
					Date date = null;
					// The death date takes precedence over the leaving date. The query only
					// returns members with at least one of the two dates set.
					if(m.getVerstorbenAm().getValue() != null)
						date = m.getVerstorbenAm().getValue();
					else
						date = m.getAustrittsdatum().getValue();
						
					// The cutoff is now minus monate months. With monate 6 and a run on 15 March,
					// the cutoff is 15 September of the previous year. A member who left on 1
					// August is deleted; one who left on 1 October is kept.
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.MONTH, -monate);
					if(cal.getTimeInMillis() > date.getTime())
					{
						// The member's cache key stays locked until every helper has run. If an
						// exception occurs, the catch block releases all locks held by this thread
						// instead.
						ObjectLock.getInstance().lock(em.getCacheKey(m));
						// The flag passed to delete is true when at least one undeleted function
						// history entry references the member.
						List<FunctionHistoryEntry> history = getHistory(em, m);
						// Extensions are loaded onto the member before it is deleted and handed to
						// the helpers.
						MitgliedDAO.getInstance().loadErweiterungen(m);
						LOG.debug("Lösche Mitglied "+m+" weil bereits seit mindestens "+monate+" Monaten verstorben oder ausgetreten.");
						m.delete(history.size()>0);
						em.store(m, 0);
						// Each extension names a DeleteHelper class in its deleteHelper element,
						// and a fresh instance is created by reflection for every member. A
						// missing element, an unknown class or a failing helper throws into the
						// catch block, which rolls back the whole run, including members already
						// processed.
						ExtensionPoint epoint = ExtensionManager.getExtensionPoint(Constants.DELETE_MITGLIED_EXT_POINT);
						List<Extension> extensions = epoint.getExtensions();
						for(int i=0;i<extensions.size();i++)
						{
							Extension ext = extensions.get(i);
							Element el = ext.getXml().selectSingleElement("deleteHelper");
							String classname = el.getAttribute("class");
							DeleteHelper deleteHelper = (DeleteHelper) Class.forName(classname).newInstance();
							deleteHelper.delete(m);
						}
						ObjectLock.getInstance().unlock(em.getCacheKey(m), false);
					}
				}
			}
			// All deletions of this run are committed together.
			em.closeTransaction();
		} catch (Exception e)
		{
			LOG.error("", e);
			try
			{
				em.rollbackTransaction();
			} catch (PersistenceException e1)
			{
				LOG.error("", e1);
			}
			ObjectLock.getInstance().unlockAllCurrentThread();
		}
		//Erweiterungen bereits gelöschter Mitglieder ebenfalls löschen
		deleteErweiterungen();
	}
	
	/**
	 * Called after the member pass whether or not that pass succeeded. It therefore also picks up
	 * members that were deleted in earlier runs or elsewhere.
	 */
	private void deleteErweiterungen()
	{
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			// Selects extensions that are not deleted themselves but whose mitglied relation is
			// deleted.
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
			for(int im=0; im<items.size(); im++)
			{
				MitgliedsErweiterung me = items.get(im);
				// The lock is taken on the owning member rather than on the extension, which is
				// the same key the member pass uses.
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
			ObjectLock.getInstance().unlockAllCurrentThread();
		}
	}
	
	private void deleteErweiterung(MitgliedsErweiterung me) throws Exception
	{
		ExtensionPoint epoint = ExtensionManager.getExtensionPoint(Constants.DELETE_MITGLIED_EXT_POINT);
		List<Extension> extensions = epoint.getExtensions();
		// Helpers are tried in extension order. The loop stops as soon as one of them marks the
		// extension deleted, so later helpers never see it.
		for(int i=0;i<extensions.size() && !me.isDeleted();i++)
		{
			Extension ext = extensions.get(i);
			Element el = ext.getXml().selectSingleElement("deleteHelper");
			String classname = el.getAttribute("class");
			DeleteHelper deleteHelper = (DeleteHelper) Class.forName(classname).newInstance();
			deleteHelper.delete(me);
		}
	}
	
	/**
	 * Returns the member's undeleted function history entries; run only uses the count.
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
		return em.getByComplexCondition(ccon);
	}
}
