/*
 * Checks the default plausibilities that club objects add through addDefaultPlausibilities. They
 * cover required fields and their messages, dates compared with birth, purchase or today, IBAN and
 * BIC check digits and length, and a bank name needed only for direct debit. Each test sets values
 * and reads the most important result's type through the type helper.
 */
package de.bramezo.verein;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

import de.bramezo.banking.DebitNote;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidationResult.ValidationResultType;
import de.bramezo.validation.objects.VDate;
import de.bramezo.verein.banking.BeitragsErweiterung;
import de.bramezo.verein.banking.Zahlweise;
import de.bramezo.verein.dienstgrad.DienstgradErweiterung;
import de.bramezo.verein.dienstgrad.DienstgradVerleihung;
import de.bramezo.verein.ehrung.EhrungErweiterung;
import de.bramezo.verein.ehrung.EhrungVerleihung;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.geraet.Pruefung;
import de.bramezo.verein.geraet.PruefungsErweiterung;
import de.bramezo.verein.lehrgang.LehrgangsErweiterung;
import de.bramezo.verein.lehrgang.LehrgangsTeilnahme;

public class PlausibilityTest
{
	/**
	 * Takes a month from 1 to 12 and subtracts 1, because GregorianCalendar counts months from 0.
	 */
	static Date date(int year, int month, int day)
	{
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	static ValidationResultType type(ValidateableObject<?> v)
	{
		return v.getMostImportantValidationResult().getType();
	}

	@Test
	public void mitgliedFlagsMissingSurnameAndLeavingBeforeBirth()
	{
		Mitglied m = new Mitglied();
		m.getVorname().setValue("Anna");
		m.getGeburtsdatum().setValue(date(1990, 5, 1));
		m.addDefaultPlausibilities();
		// The last name is unset, so the two-character minimum fails with its message.
		assertEquals(ValidationResultType.ERROR, type(m.getNachname()));
		assertEquals("Der Nachname muss mindestens 2 Zeichen lang sein.", m.getNachname().getMostImportantValidationResult().getMessage());
		assertEquals(ValidationResultType.OK, type(m.getVorname()));
		m.getNachname().setValue("Berg");
		assertEquals(ValidationResultType.OK, type(m.getNachname()));

		// Leaving in 1985, before the 1990 birth, is an error; 2010 passes.
		m.getAustrittsdatum().setValue(date(1985, 1, 1));
		assertEquals(ValidationResultType.ERROR, type(m.getAustrittsdatum()));
		m.getAustrittsdatum().setValue(date(2010, 1, 1));
		assertEquals(ValidationResultType.OK, type(m.getAustrittsdatum()));
	}

	@Test
	public void beitragsErweiterungChecksIbanAndBic()
	{
		BeitragsErweiterung b = new BeitragsErweiterung();
		b.addDefaultPlausibilities();
		DebitNote note = b.getLastschrift();
		// Same digits as the valid IBAN below except check digits 88 instead of 89, so the
		// checksum fails; the 9-character BIC fits neither the 8 nor the 11 character form.
		note.getIBAN().setValue("DE88370400440532013000");
		note.getBIC().setValue("COBADEFFX");
		assertEquals(ValidationResultType.ERROR, type(note.getIBAN()));
		assertEquals(ValidationResultType.ERROR, type(note.getBIC()));
		// Blanks between groups of four are accepted.
		note.getIBAN().setValue("DE89 3704 0044 0532 0130 00");
		note.getBIC().setValue("COBADEFFXXX");
		assertEquals(ValidationResultType.OK, type(note.getIBAN()));
		assertEquals(ValidationResultType.OK, type(note.getBIC()));

		// the bank name is needed only for a direct debit
		assertEquals(ValidationResultType.OK, type(note.getBankName()));
		// Choosing direct debit turns the empty bank name into an error.
		b.getZahlweise().setValue(Zahlweise.LASTSCHRIFT);
		assertEquals(ValidationResultType.ERROR, type(note.getBankName()));
	}

	@Test
	public void geraetAndPruefungCheckNameAndDates()
	{
		Geraet g = new Geraet();
		g.addDefaultPlausibilities();
		assertEquals(ValidationResultType.ERROR, type(g.getBezeichnung()));
		g.getBezeichnung().setValue("Pumpe");
		assertEquals(ValidationResultType.OK, type(g.getBezeichnung()));
		g.getBeschaffung().setValue(date(2020, 1, 15));
		// Issuing in 2019, before the purchase on 2020-01-15, fails; 2021 passes.
		g.getAusgabedatum().setValue(date(2019, 1, 1));
		assertEquals(ValidationResultType.ERROR, type(g.getAusgabedatum()));
		g.getAusgabedatum().setValue(date(2021, 1, 1));
		assertEquals(ValidationResultType.OK, type(g.getAusgabedatum()));

		PruefungsErweiterung pe = new PruefungsErweiterung();
		// Linking the extension to the device lets the inspection compare its date with the
		// purchase date.
		pe.setGeraet(g);
		Pruefung p = new Pruefung();
		p.setPruefungsErweiterung(pe);
		p.addDefaultPlausibilities();
		// An inspection in 2019, before the purchase, is an error; 2021 passes.
		p.getTermin().setValue(date(2019, 6, 1));
		assertEquals(ValidationResultType.ERROR, type(p.getTermin()));
		p.getTermin().setValue(date(2021, 6, 1));
		assertEquals(ValidationResultType.OK, type(p.getTermin()));
	}

	@Test
	public void awardsAndCoursesLieBetweenBirthAndToday()
	{
		Mitglied m = new Mitglied();
		m.getGeburtsdatum().setValue(date(1990, 5, 1));
		DienstgradErweiterung dge = new DienstgradErweiterung();
		// Each extension gets the member whose birth date its entries are checked against.
		dge.setMitglied(m);
		DienstgradVerleihung dv = new DienstgradVerleihung();
		dge.add(dv);
		dv.addDefaultPlausibilities();
		EhrungErweiterung ee = new EhrungErweiterung();
		ee.setMitglied(m);
		EhrungVerleihung ev = new EhrungVerleihung();
		ee.add(ev);
		ev.addDefaultPlausibilities();
		LehrgangsErweiterung le = new LehrgangsErweiterung();
		le.setMitglied(m);
		LehrgangsTeilnahme lt = new LehrgangsTeilnahme();
		le.add(lt);
		lt.addDefaultPlausibilities();

		// A full day ahead, so it lies after today at any time of day.
		Date tomorrow = new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);
		for (VDate datum : Arrays.asList(dv.getDatum(), ev.getDatum(), lt.getDatum()))
		{
			// 1989 is before the 1990 birth and tomorrow is in the future, both errors; 2015 lies
			// between and passes.
			datum.setValue(date(1989, 1, 1));
			assertEquals(ValidationResultType.ERROR, type(datum));
			datum.setValue(tomorrow);
			assertEquals(ValidationResultType.ERROR, type(datum));
			datum.setValue(date(2015, 3, 1));
			assertEquals(ValidationResultType.OK, type(datum));
		}
	}
}
