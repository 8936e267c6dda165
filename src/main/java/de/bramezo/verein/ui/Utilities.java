/*
 * Database helpers that go through the default entity manager, each inside its own transaction.
 */
package de.bramezo.verein.ui;

import de.bramezo.authentication.SessionManager;
import de.bramezo.authentication.User;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.verein.Verein;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class Utilities
{
	private static final Log LOG = Log.getLogger(Utilities.class);
	
	public static String[] getStrings(String sql)
	{
		List<String> names = new ArrayList<String>();
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			Connection con = em.getConnection();
			Statement stm = con.createStatement();
			ResultSet result = stm.executeQuery(sql);
			while (result.next())
			{
				String name = result.getString(1);
				// Null values in the first column are skipped and the rest are trimmed, so the
				// array may be shorter than the row count.
				if (name != null)
					names.add(name.trim());
			}
			em.closeTransaction();
		}
		catch (Exception ex)
		{
			try
			{
				em.rollbackTransaction();
			}
			catch (PersistenceException e)
			{
				LOG.error("", e);
			}
		}
		// After a failure the transaction is rolled back and the strings read before the failure
		// are returned, possibly none.
		return names.toArray(new String[names.size()]);
	}

	public static Verein getVerein() throws PersistenceException
	{
		Verein verein = null;
		EntityManager em = EntityManager.getDefaultEntityManager();
		em.startTransaction();
		// Requires a logged-in interactive user. The Verein is looked up by that user's context
		// id.
		User user = SessionManager.getInstance().getInteractiveUser();
		verein = em.getByCondition(Verein.class, "authenticationContext_id='"+user.getContext().getId()+"'", Integer.MAX_VALUE);
		em.closeTransaction();
		return verein;
	}

}
