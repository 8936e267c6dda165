/*
 * Static helper that loads every inventory item belonging to one inventory within a short
 * transaction.
 */
package de.bramezo.verein.rcp.service;

import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.util.GUID;
import de.bramezo.verein.inventur.InventurItem;

import java.util.List;

public class Utilities
{
	private static final Log LOG = Log.getLogger(Utilities.class);

	public static List<InventurItem> getInventurItems(GUID inventurId)
	{
		EntityManager em = EntityManager.getDefaultEntityManager();
		List<InventurItem> items = null;
		try
		{
			em.startTransaction();
			// If the query fails, the transaction is rolled back and null is returned instead of a
			// list.
			items = em.getByConditionAsList(InventurItem.class, "inventur_id='"+inventurId+"'", Integer.MAX_VALUE);
			em.closeTransaction();
		} catch (PersistenceException e)
		{
			try
			{
				em.rollbackTransaction();
			} catch (PersistenceException e1)
			{
				LOG.error("", e1);
			}
		}
		return items;
	}
}
