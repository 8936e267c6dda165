/*
 * Checks the club model's fixed value lists, each a class of named constants. getAll lists the
 * constants in the expected order, getByName finds one by name and gives null for an unknown name,
 * and getName gives the display text, which may hold umlauts and blanks.
 */
package de.bramezo.verein;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import de.bramezo.util.AbstractNamedObject;
import de.bramezo.verein.banking.Zahlweise;
import de.bramezo.verein.geraet.PruefungsResultat;
import de.bramezo.verein.inventur.InventurItemStatus;
import de.bramezo.verein.objects.Familienstand;
import de.bramezo.verein.objects.Geschlecht;

public class FixedValuesTest
{
	@Test
	public void valueListsGiveAllAndFindByName()
	{
		assertEquals(Arrays.asList(Geschlecht.MAENNLICH, Geschlecht.WEIBLICH, Geschlecht.DIVERS, Geschlecht.KEINE_ANGABE), Geschlecht.getAll());
		assertSame(Geschlecht.WEIBLICH, Geschlecht.getByName("weiblich"));
		// The display name spells the umlaut and is lower case, unlike the field name.
		assertEquals("männlich", Geschlecht.MAENNLICH.getName());
		assertNull(Geschlecht.getByName("unbekannt"));
		assertEquals(Arrays.asList(Familienstand.LEDIG, Familienstand.VERHEIRATET, Familienstand.VERWITWET, Familienstand.GESCHIEDEN), Familienstand.getAll());
		assertSame(Familienstand.GESCHIEDEN, Familienstand.getByName("GESCHIEDEN"));
		assertEquals(Arrays.asList(Zahlweise.BAR, Zahlweise.LASTSCHRIFT), Zahlweise.getAll());
		// The static lookup on AbstractNamedObject reaches the same constants as the class's own
		// getByName.
		assertSame(Zahlweise.LASTSCHRIFT, AbstractNamedObject.getByName(Zahlweise.class, "Lastschrift"));
		assertEquals("Lastschrift", Zahlweise.LASTSCHRIFT.getName());
		assertEquals(Arrays.asList(PruefungsResultat.EINSATZFAEHIG, PruefungsResultat.NICHT_EINSATZFAEHIG, PruefungsResultat.BEDINGT_EINSATZFAEHIG), PruefungsResultat.getAll());
		assertEquals("bedingt einsatzfähig", PruefungsResultat.BEDINGT_EINSATZFAEHIG.getName());
		assertEquals(Arrays.asList(InventurItemStatus.UNBEKANNT, InventurItemStatus.VORHANDEN, InventurItemStatus.DEFEKT, InventurItemStatus.NICHT_VORHANDEN), InventurItemStatus.getAll());
		assertSame(InventurItemStatus.DEFEKT, AbstractNamedObject.getByName(InventurItemStatus.class, "defekt"));
	}
}
