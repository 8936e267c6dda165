/*
 * Imports members from semicolon-separated text lines inside one transaction that the constructor
 * opens and closes. Each row becomes a Mitglied and its BeitragsErweiterung. The helper methods
 * read the fields in a fixed column order, and each call consumes one field from the shared line.
 * Status and Gruppe are matched against lists loaded once at the start, while BeitragsArt is
 * looked up by query for every row. Any exception rolls back the whole import and shows an error
 * dialog.
 */
package de.bramezo.verein.ui.mitglied;

import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.validation.ValidationUtilities;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.banking.BeitragsArt;
import de.bramezo.verein.banking.BeitragsErweiterung;
import de.bramezo.verein.banking.Zahlweise;
import de.bramezo.verein.objects.Familienstand;
import de.bramezo.verein.objects.Geschlecht;
import de.bramezo.verein.objects.Gruppe;
import de.bramezo.verein.objects.Status;
import de.bramezo.verein.rcp.service.persistence.MitgliedDAO;

import java.io.BufferedReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

public class MitgliederImport
{
	private static final Log LOG = Log.getLogger(MitgliederImport.class);

	/**
	 * Holds the unread rest of the current row. Each getToken call cuts off the first field, so
	 * the order of the helper calls must match the column order.
	 */
	private String line;
	private List<Status> stati;
	private List<Gruppe> gruppen;
	
	private boolean alle = false;
	
	public MitgliederImport(BufferedReader in)
	{
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			stati = em.getByConditionAsList(Status.class, "");
			gruppen = em.getByConditionAsList(Gruppe.class, "");
			line = in.readLine();
			// The first empty line ends the import, even when more rows follow it.
			while(line != null && line.length() > 0)
			{
				line.trim();
				Mitglied m = new Mitglied();
				// Rows starting with ";;;" are skipped without importing anything.
				if(line.startsWith(";;;"))
				{
					line = in.readLine();
					continue;
				}
				MitgliedDAO.getInstance().loadErweiterungen(m);
				m.getVorname().setValue(getToken().trim());
				m.getNachname().setValue(getToken().trim());
				m.getStrasse().setValue(getToken().trim());
				m.getPlz().setValue(getToken().trim());
				m.getOrt().setValue(getToken().trim());
				m.getZusatzadresse().setValue(getToken().trim());
				m.getGeburtsdatum().setValue(getDate());
				m.getGeburtsort().setValue(getToken().trim());
				m.getGeschlecht().setValue(getGeschlecht());
				m.getFamilienstand().setValue(getFamilienstand());
				m.getHochzeitsdatum().setValue(getDate());
				m.getBeruf().setValue(getToken().trim());
				m.getTelefon().setValue(getToken().trim());
				m.getTelefonDienstlich().setValue(getToken().trim());
				m.getFax().setValue(getToken().trim());
				m.getFaxDienstlich().setValue(getToken().trim());
				m.getMobilTelefon().setValue(getToken().trim());
				m.getEmail().setValue(getToken().trim());
				m.getEintrittsdatum().setValue(getDate());
				m.getAustrittsdatum().setValue(getDate());
				m.getKommentar().setValue(getToken().trim());
				BeitragsErweiterung berw = m.getErweiterung(BeitragsErweiterung.class);
				berw.getZahlweise().setValue(getZahlweise());
				berw.getLastschrift().getIBAN().setValue(getToken().trim());
				berw.getLastschrift().getBIC().setValue(getToken().trim());
				berw.getLastschrift().getBankName().setValue(getToken().trim());
				berw.getLastschrift().getAccountOwner().setValue(getToken().trim());
				berw.getLastschrift().getDesignatedUse().setValue(getToken().trim());
				berw.getBeitragsArt().setValue(getBeitragsart());
				m.getUebernahme().setValue(getDate());
				m.getStatus().setValue(getStatus());
				m.getGruppe().setValue(getGruppe());
				m.getKlasseB().setValue(getDate());
				m.getKlasseC().setValue(getDate());
				m.getKlasseC1().setValue(getDate());
				m.getMitgliedsnummer().setValue(getToken().trim());

				// The individual contribution is always set to 0.0. No column feeds it.
				berw.getIndividualBeitrag().setValue(0.0);
				
				line = in.readLine();
				em.store(m, Integer.MAX_VALUE);
				em.store(berw, Integer.MAX_VALUE);
				ValidationUtilities.applyValidateableObjects(m);
				ValidationUtilities.applyValidateableObjects(berw);
				LOG.log("Imported " + m.getVorname().getValue() + " " + m.getNachname().getValue());
			}
			// Commits only after every row has been stored. A failure in any row discards all of
			// them.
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
			LOG.warn("", ex);
			JOptionPane.showMessageDialog(Workbench.getActiveWindow(), "<html>Fehler beim Import. <br>Bitte prüfen Sie die Reihenfolge der Felder<br>und die Werte für Status, Gruppe und BeitragsArt", "Import Fehler", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private Familienstand getFamilienstand()
	{
		String token = getToken().trim();
		return Familienstand.getByName(token);
	}
	
	/**
	 * Only "m", "w" or "d" in either case select a gender. Anything else, including an empty
	 * field, gives KEINE_ANGABE.
	 */
	private Geschlecht getGeschlecht()
	{
		String token = getToken().trim();
		if("m".equalsIgnoreCase(token))
			return Geschlecht.MAENNLICH;
		if("w".equalsIgnoreCase(token))
			return Geschlecht.WEIBLICH;
		if("d".equalsIgnoreCase(token))
			return Geschlecht.DIVERS;
		return Geschlecht.KEINE_ANGABE;
	}
	
	/**
	 * An empty field gives null. Otherwise the field is parsed with the default locale's date
	 * format, and an unparsable date throws, which aborts and rolls back the whole import.
	 */
	private Date getDate() throws ParseException
	{
		String token = getToken().trim();
		if(token.length() > 0)
		{
			DateFormat df = DateFormat.getDateInstance();
			return df.parse(token);
		}
		return null;
	}
	
	private Zahlweise getZahlweise()
	{
		String token = getToken().trim();
		return Zahlweise.getByName(Zahlweise.class, token);
	}
	
	/**
	 * A missing or unparsable number gives 0. For example, "12a" yields 0 instead of failing.
	 */
	private long getLong()
	{
		try
		{
			return Long.parseLong(getToken().trim());
		}
		catch(Exception ex)
		{
		}
		return 0l;
	}

	private int getInt()
	{
		try
		{
			return Integer.parseInt(getToken().trim());
		}
		catch(Exception ex)
		{
		}
		return 0;
	}
	
	/**
	 * Returns the first status whose name matches case-insensitively, or null when none matches.
	 */
	private Status getStatus()
	{
		Status status = null;;
		String token = getToken().trim();
		for(int i=0;i<stati.size();i++)
		{
			Status st = stati.get(i);
			if(token.equalsIgnoreCase(st.getName().getValue()))
			{
				status = st;
				break;
			}
		}
		return status;
	}

	private BeitragsArt getBeitragsart()
	{
		BeitragsArt ret = null;
		String token = getToken().trim();
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			// Both sides are lowercased so the match ignores case. Single quotes in the token are
			// doubled.
			ret = em.getByCondition(BeitragsArt.class, "lower(beitragsart)=lower('" + token.replace("'", "''") + "')", Integer.MAX_VALUE);
			em.closeTransaction();
		}
		catch (PersistenceException ex)
		{
			LOG.error("", ex);
			try
			{
				em.rollbackTransaction();
			}
			catch (PersistenceException ex1)
			{
				LOG.error("", ex1);
			}
		}
		return ret;
	}
	
	private Gruppe getGruppe()
	{
		Gruppe gruppe = null;;
		String token = getToken().trim();
		for(int i=0;i<gruppen.size();i++)
		{
			Gruppe st = gruppen.get(i);
			if(token.equalsIgnoreCase(st.getName().getValue()))
			{
				gruppe = st;
				break;
			}
		}
		return gruppe;
	}
	
	/**
	 * A leading ";" gives an empty token. A row without ";" is returned whole, and substring(0)
	 * leaves it unchanged, so reading past the last column keeps returning that last field.
	 * Example: for "a;b" three calls give "a", "b", "b".
	 */
	private String getToken()
	{
		int pos = line.indexOf(";");
		String res = "";
		if(pos > 0)
		{
			res = line.substring(0, pos);
		}
		else if(pos < 0)
		{
			res = line;
		}
		line = line.substring(pos + 1);
		// Surrounding double quotes are removed, as in "\"Max\"" becoming "Max". A semicolon
		// inside quotes still splits the field.
		if(res.length() >= 2 && res.charAt(0) == '"' && res.endsWith("\""))
		{
			res = res.substring(1, res.length() - 1);
		}
		return res;
	}
}
