/*
 * Validation rule that flags a device whose inventory number is already used by another device.
 * The constructor registers the inventory number as the watched value and validates immediately.
 * doValidate looks for any other device with the same number and sets the error if one is found.
 */
package de.bramezo.verein.rcp.service;

import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.validation.AbstractPlausibility;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.verein.geraet.Geraet;

public class UniqueInventarnummerPlausibility extends AbstractPlausibility
{
	private static final Log LOG = Log.getLogger(UniqueInventarnummerPlausibility.class);
	private Geraet geraet;
	
	public UniqueInventarnummerPlausibility(Geraet g, String errorMessage)
	{
		super(new ValidateableObject[] {g.getInventarnummer()});
		geraet = g;
		setErrorMessage(errorMessage);
		validate();
	}

	@Override
	public void doValidate()
	{
		// An empty number is never checked, so it always counts as valid.
		if(geraet.getInventarnummer().isNotEmpty())
		{
			EntityManager em = EntityManager.getDefaultEntityManager();
			try
			{
				em.startTransaction();
				//Hochkommas escapen, damit die Eingabe die Bedingung nicht verändern kann
				String inventarnummer = geraet.getInventarnummer().getValue().replace("'", "''");
				// Excluding the device's own id keeps a stored device from clashing with itself.
				Geraet g = em.getByCondition(Geraet.class, "inventarnummer='"+inventarnummer+"' AND "+"id != '"+geraet.getId().toString()+"'", 0);
				if(g!=null)
				{
					setError();
				}
				em.closeTransaction();
			}
			catch(Exception ex)
			{
				try
				{
					// If the query fails, no error is set and the transaction is rolled back.
					em.rollbackTransaction();
				} catch (PersistenceException e)
				{
					LOG.error("", e);
				}
			}
		}		
	}
}
