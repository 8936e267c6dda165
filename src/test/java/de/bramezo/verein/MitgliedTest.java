/*
 * Checks deleting a member: delete(true) keeps first and last name but clears the address, birth
 * date and status; delete(false) clears the names too. Both mark the member deleted.
 */
package de.bramezo.verein;

import static org.junit.Assert.*;

import java.util.GregorianCalendar;

import org.junit.Test;

import de.bramezo.verein.objects.Status;

public class MitgliedTest
{
	private static Mitglied mitglied()
	{
		Mitglied m = new Mitglied();
		m.getVorname().setValue("Anna");
		m.getNachname().setValue("Berg");
		m.getStrasse().setValue("Hauptstraße 1");
		m.getGeburtsdatum().setValue(new GregorianCalendar(1990, 4, 1).getTime());
		m.getStatus().setValue(new Status());
		return m;
	}

	@Test
	public void deleteClearsThePersonalData()
	{
		Mitglied m = mitglied();
		m.delete(true);
		assertEquals("Anna", m.getVorname().getValue());
		assertEquals("Berg", m.getNachname().getValue());
		assertNull(m.getStrasse().getValue());
		assertNull(m.getGeburtsdatum().getValue());
		assertNull(m.getStatus().getValue());
		assertTrue(m.isDeleted());
		// Once deleted, getName gives a fixed text, not the kept names.
		assertEquals("Gelöschtes Mitglied", m.getName());

		m = mitglied();
		m.delete(false);
		assertNull(m.getVorname().getValue());
		assertNull(m.getNachname().getValue());
		assertNull(m.getStrasse().getValue());
		assertTrue(m.isDeleted());
	}
}
