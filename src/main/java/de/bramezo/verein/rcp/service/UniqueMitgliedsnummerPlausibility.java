/*
 * Validation rule that flags a member whose membership number is already held by another member.
 * The constructor watches that number and validates right away, so the result is available as soon
 * as the object exists. doValidate searches for a different member with the same number.
 */
package de.bramezo.verein.rcp.service;

import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.validation.AbstractPlausibility;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.verein.Mitglied;

public class UniqueMitgliedsnummerPlausibility extends AbstractPlausibility
{
	private static final Log LOG = Log.getLogger(UniqueMitgliedsnummerPlausibility.class);
	private Mitglied mitglied;
	
	public UniqueMitgliedsnummerPlausibility(Mitglied m, String errorMessage)
	{
		super(new ValidateableObject[] {m.getMitgliedsnummer()});
		mitglied = m;
		setErrorMessage(errorMessage);
		validate();
	}

	@Override
	public void doValidate()
	{
		// An empty membership number skips the lookup and passes.
		if(mitglied.getMitgliedsnummer().isNotEmpty())
		{
			EntityManager em = EntityManager.getDefaultEntityManager();
			try
			{
				em.startTransaction();
				//Hochkommas escapen, damit die Eingabe die Bedingung nicht verändern kann
				String mitgliedsnummer = mitglied.getMitgliedsnummer().getValue().replace("'", "''");
				// Excluding the member's own id keeps an already stored member from matching
				// itself.
				Mitglied m = em.getByCondition(Mitglied.class, "mitgliedsnummer='"+mitgliedsnummer+"' AND "+"id != '"+mitglied.getId().toString()+"'", 0);
				if(m!=null)
				{
					setError();
				}
				em.closeTransaction();
			}
			catch(Exception ex)
			{
				try
				{
					// On a failed query the rule is left without an error.
					em.rollbackTransaction();
				} catch (PersistenceException e)
				{
					LOG.error("", e);
				}
			}
		}		
	}
}
