/*
 * Turns the GERAETE keyword into a text list of the devices linked to a member or to a device, for
 * use in reports. replace upper-cases the keyword and, depending on the object's type, passes a
 * column name and the entity id to addGeraete. Any other keyword or object type yields null.
 */
package de.bramezo.verein.rcp.service.report;

import de.bramezo.application.keywords.AbstractKeywordReplacer;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.util.GUID;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.geraet.Geraet;

import java.util.List;

public class KeywordReplacer extends AbstractKeywordReplacer
{
	private static final Log LOG = Log.getLogger(KeywordReplacer.class);
	public KeywordReplacer()
	{
	}

	@Override
	public String replace(String keyword, Object object) throws Exception
	{
		String string = null;
		if(object instanceof Mitglied)
		{
			Mitglied m = (Mitglied) object;
			keyword = keyword.toUpperCase();
			
			if(keyword.equals("GERAETE"))
			{
				string = addGeraete("mitglied_id", m.getId());
			}
		}
		if(object instanceof Geraet)
		{
			Geraet g = (Geraet) object;
			keyword = keyword.toUpperCase();
			if(keyword.equals("GERAETE"))
			{
				string = addGeraete("geraet_id", g.getId());
			}
		}
		return string;
	}

	private String addGeraete(String field, GUID id) throws Exception
	{
		String string;
		string = "";
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			// The query loads in one transaction every device whose given column equals the id,
			// with no row limit.
			List<Geraet>l = em.getByConditionAsList(Geraet.class, field + "='" + id + "'", Integer.MAX_VALUE);
			for(int i = 0; i< l.size(); i++)
			{
				Geraet g = l.get(i);
				// Each entry is the name, plus the inventory number in parentheses if there is
				// one, plus " ; ". For example, devices "Ball" and "Net" with number 17 give "Ball
				// ; Net (17) ; ".
				string += g.getBezeichnung().getValue();
				if(g.getInventarnummer().isNotEmpty())
				{
					string += " (" + g.getInventarnummer().getValue() + ")"; 
				}
				string += " ; ";
			}
			em.closeTransaction();
		}
		catch(Exception ex)
		{
			// A failed rollback is only logged, so the original exception is the one rethrown.
			try
			{
				em.rollbackTransaction();
			}
			catch (PersistenceException e)
			{
				LOG.error("",e);
			}
			throw ex;
		}
		// This cuts off the trailing " ; ", so the example becomes "Ball ; Net (17)". With no
		// devices the string stays empty.
		if(string.length() > 3)
		{
			string = string.substring(0,string.length()-3);
		}
		return string;
	}
}
