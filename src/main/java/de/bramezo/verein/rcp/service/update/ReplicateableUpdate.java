/*
 * Creates a Replicateable record for each stored object of four entity classes that does not have
 * one yet. An optional updateOnErrorSQL parameter acts as a gate: when it is set, the work runs
 * only if its query returns no row or fails; when it is absent, the work always runs. The check
 * and all inserts share one transaction on the default entity manager. Any exception is logged and
 * the whole transaction is rolled back.
 */
package de.bramezo.verein.rcp.service.update;

import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.replication.Replicateable;
import de.bramezo.update.RuntimeUpdate;
import de.bramezo.verein.banking.BeitragsArt;
import de.bramezo.verein.dienst.Dienstart;
import de.bramezo.verein.dienst.Zielgruppe;
import de.bramezo.verein.objects.Status;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.List;

/**
 * Erzeugt fuer alle vorhandenen Objekte der aufgelisteten Klassen einen
 * Replicateable-Eintrag, sofern noch keiner existiert.
 */
public class ReplicateableUpdate extends RuntimeUpdate
{
	
	private static final Log LOG = Log.getLogger(ReplicateableUpdate.class);

	
	@Override
	public void execute() throws Exception
	{
		super.execute();
		EntityManager em = EntityManager.getDefaultEntityManager();

		String updateOnErrorSQL = getParameter("updateOnErrorSQL");
		boolean doUpdate = true;
		try
		{
			em.startTransaction();
			
			if(updateOnErrorSQL != null)
			{
				doUpdate = false;
				Savepoint savepoint = em.getConnection().setSavepoint("Update");
				
				/*
				 * Ueber den Savepoint wird bei einem SQL Error im Statement
				 * nur bis hierhin zurueckgerollt, nicht die ganze Transaction.
				 */
				Connection con = em.getConnection();
				
				try
				{
					ResultSet result = con.createStatement().executeQuery(updateOnErrorSQL);
					if(!result.next()) //Der Select hat nichts zurueckgegeben
						doUpdate = true;
				}
				catch(Exception ex)
				{
					// A failing check query is treated the same as an empty result, so the update
					// still runs.
					em.getConnection().rollback(savepoint);
					doUpdate = true;
				}
				
			}
			if(doUpdate)
			{
				List<Class> classes = new ArrayList<>();
				// Klassen, deren Objekte zur Replikation markiert werden
				classes.add(Status.class);
				classes.add(Dienstart.class);
				classes.add(BeitragsArt.class);
				classes.add(Zielgruppe.class);
				
				for(Class ty : classes)
				{
					List list = em.getByConditionAsList(ty, "", Integer.MAX_VALUE);
					for(int i = 0; i < list.size(); i++)
					{
						Object obj = list.get(i);
						// Only the first primary key component is used as the key string.
						Object pk = em.getPrimaryKey(obj)[0];
						// The runtime class is recorded rather than the listed class, so subclass
						// instances are stored under their own type name.
						Class<?> type = obj.getClass();
						// Looking up an existing entry first means running the update again adds
						// no duplicates.
						Replicateable rep = getReplicateable(em, type, pk.toString());
						if(rep == null)
						{
							rep = new Replicateable((Class)type, pk.toString());
							em.store(rep);
						}
					}
				}
			}
			
			// The transaction is closed even when doUpdate stayed false.
			em.closeTransaction();
		}
		catch(Exception ex)
		{
			LOG.error("", ex);
			try
			{
				em.rollbackTransaction();
			}
			catch(PersistenceException e)
			{
				LOG.error("", e);
			}
		}
	}
	
	/**
	 * Looks up entries by class name and key string and returns the first match, or null if there
	 * is none.
	 */
	private static final Replicateable getReplicateable(EntityManager em, Class<?> type, String primaryKey) throws PersistenceException
	{
		List<Replicateable> list = em.getByConditionAsList(Replicateable.class, 
				  "type='" + type.getName() + "'" +
				  " AND " + "primaryKey='" + primaryKey + "'", "id", 1, 0);
		Replicateable rep = null;
		if(list.size() > 0)
		{
			rep = list.get(0);
		}
		return rep;
	}
}
