package de.bramezo.verein.rcp.service.update;

import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.update.RuntimeUpdate;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Setzt die Uhrzeit aller Werte des konfigurierten Datumsfeldes auf 00:00:00.
 * Der Update wird nur ausgeführt, wenn der Parameter updateOnErrorSQL nicht
 * existiert, oder wenn dessen Select fehlschlägt oder keine Zeilen liefert.
 */
public class DateUpdate extends RuntimeUpdate
{
	
	private static final Log LOG = Log.getLogger(DateUpdate.class);

	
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
					em.getConnection().rollback(savepoint);
					doUpdate = true;
				}
				
			}
			if(doUpdate)
			{
				String table = getParameter("table");
				String field = getParameter("datefield");
				String pk = getParameter("primaryKey");
				Statement stm = em.getConnection().createStatement();
				Statement stm2 = em.getConnection().createStatement();
				ResultSet result = stm.executeQuery("SELECT " + field + ", " + pk + " FROM " + table + ";");
				while(result.next())
				{
					Timestamp ts = result.getTimestamp(1);
					if(ts == null)
						continue;
					ts.setHours(0);
					ts.setMinutes(0);
					ts.setSeconds(0);
					ts.setNanos(0);
					String pkvalue = result.getString(2);
					String sql = "UPDATE " + table + " SET " + field + "='" + ts.toString() + "' WHERE "  +pk + "='" + pkvalue + "';";
					stm2.executeUpdate(sql);
				}
			}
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
	
}
