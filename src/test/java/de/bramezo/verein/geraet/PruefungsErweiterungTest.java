/*
 * Checks how a device's inspection extension finds the last inspection of a type by latest date,
 * not by order added. The next date is the last inspection plus the type's interval in months, or
 * the purchase plus 12 months while none exists. An inspection of a type the device does not list
 * gives no last inspection.
 */
package de.bramezo.verein.geraet;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class PruefungsErweiterungTest
{
	private static Date date(int year, int month, int day)
	{
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	private static Pruefung pruefung(PruefungsTyp typ, Date termin)
	{
		Pruefung p = new Pruefung();
		p.getPruefungsTyp().setValue(typ);
		p.getTermin().setValue(termin);
		return p;
	}

	@Test
	public void nextProbeFollowsTheLastOneByTheInterval()
	{
		PruefungsTyp jaehrlich = new PruefungsTyp();
		PruefungsTyp andere = new PruefungsTyp();
		Geraet g = new Geraet();
		g.getBeschaffung().setValue(date(2020, 1, 15));
		g.getPruefungsTypen().add(jaehrlich);
		PruefungsErweiterung pe = new PruefungsErweiterung();
		pe.setGeraet(g);
		g.getErweiterungen().add(pe);

		// none yet: from the purchase, 12 months by default
		assertNull(pe.getLastProbe(jaehrlich));
		// No interval set: 2020-01-15 plus 12 months is 2021-01-15.
		assertEquals(date(2021, 1, 15), pe.getNextProbe(jaehrlich));

		Pruefung spaet = pruefung(jaehrlich, date(2022, 3, 1));
		pe.getPruefungen().add(pruefung(jaehrlich, date(2021, 3, 1)));
		pe.getPruefungen().add(spaet);
		pe.getPruefungen().add(pruefung(jaehrlich, date(2020, 3, 1)));
		// The latest date wins although it was added second.
		assertSame(spaet, pe.getLastProbe(jaehrlich));
		jaehrlich.getInterval().setValue(6);
		// Latest 2022-03-01 plus 6 months gives 2022-09-01.
		assertEquals(date(2022, 9, 1), pe.getNextProbe(jaehrlich));

		// a type the device does not have
		pe.getPruefungen().add(pruefung(andere, date(2023, 1, 1)));
		assertNull(pe.getLastProbe(andere));
	}
}
