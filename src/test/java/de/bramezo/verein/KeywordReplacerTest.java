/*
 * Checks the club's keyword replacer for letters. Given a keyword and an object, it returns that
 * object's text for the keyword, drawing on a member, a device, a duty, and club data set once
 * through setData. Unset optional values give an empty string, lists are joined with commas, and
 * an unknown keyword gives null.
 */
package de.bramezo.verein;

import static org.junit.Assert.*;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

import de.bramezo.application.keywords.KeywordReplacer;
import de.bramezo.authentication.AuthenticationContext;
import de.bramezo.verein.dienst.Dienst;
import de.bramezo.verein.dienst.Dienstart;
import de.bramezo.verein.dienstgrad.DienstgradErweiterung;
import de.bramezo.verein.ehrung.EhrungErweiterung;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.lehrgang.LehrgangsErweiterung;

public class KeywordReplacerTest
{
	/**
	 * Every member made here carries the same three extensions.
	 */
	private static Mitglied mitglied(String vorname, String nachname)
	{
		Mitglied m = new Mitglied();
		m.getVorname().setValue(vorname);
		m.getNachname().setValue(nachname);
		m.getErweiterungen().add(new LehrgangsErweiterung());
		m.getErweiterungen().add(new DienstgradErweiterung());
		m.getErweiterungen().add(new EhrungErweiterung());
		return m;
	}

	@Test
	public void lettersGetMemberDeviceDutyAndClubTexts() throws Exception
	{
		// GregorianCalendar counts months from 0, so 4 is May.
		Date geburt = new GregorianCalendar(1990, 4, 1).getTime();
		Mitglied anna = mitglied("Anna", "Berg");
		anna.getStrasse().setValue("Hauptstraße 1");
		anna.getPlz().setValue("12345");
		anna.getOrt().setValue("Musterstadt");
		anna.getGeburtsdatum().setValue(geburt);
		Verein verein = new Verein(new AuthenticationContext());
		verein.getName().setValue("FF Musterstadt");
		verein.getVorsitzender().setValue(anna);

		// The club's own replacer, named in full because the imported KeywordReplacer is the type
		// from de.bramezo.application.keywords it is assigned to.
		KeywordReplacer kr = de.bramezo.verein.KeywordReplacer.getInstance();
		// The club is set as shared data, so club keywords work for any object, even null.
		kr.setData("verein", verein);
		assertEquals("Anna Berg", kr.replace("name", anna));
		assertEquals("Hauptstraße 1", kr.replace("STRASSE", anna));
		// Dates come out in the default locale's medium date format.
		assertEquals(DateFormat.getDateInstance().format(geburt), kr.replace("GEBURTSDATUM", anna));
		assertEquals("FF Musterstadt", kr.replace("VEREINSNAME", anna));
		// Built from the chairman Anna's postcode and town, joined by a blank, though no object is
		// passed.
		assertEquals("12345 Musterstadt", kr.replace("V_PLZ_ORT", null));

		Geraet pumpe = new Geraet();
		pumpe.getBezeichnung().setValue("Pumpe");
		assertEquals("Pumpe", kr.replace("BEZEICHNUNG", pumpe));
		// An unset lifetime gives an empty string; 24 gets the unit Monate appended.
		assertEquals("", kr.replace("LEBENSDAUER", pumpe));
		pumpe.getLebensdauer().setValue(24);
		assertEquals("24 Monate", kr.replace("LEBENSDAUER", pumpe));

		Dienst dienst = new Dienst();
		Date datum = new GregorianCalendar(2020, 6, 4).getTime();
		dienst.getDatum().setValue(datum);
		Dienstart uebung = new Dienstart();
		uebung.getName().setValue("Übung");
		dienst.getDienstart().setValue(uebung);
		dienst.getTeilnehmer().add(anna);
		dienst.getTeilnehmer().add(mitglied("Carl", "Diehl"));
		dienst.getGeraete().add(pumpe);
		assertEquals(DateFormat.getDateInstance().format(datum), kr.replace("VOM", dienst));
		assertEquals("Übung", kr.replace("DIENSTART", dienst));
		// Participants are joined in list order by a comma and a blank.
		assertEquals("Anna Berg, Carl Diehl", kr.replace("TEILNEHMER", dienst));
		assertEquals("Pumpe", kr.replace("GERAETE", dienst));
		assertNull(kr.replace("UNBEKANNT", dienst));
	}
}
