/*
 * Checks the IBAN and creditor id plausibility checks on a VString, and checks when a DebitNote
 * sets its prenotification flag.
 */
package de.bramezo.banking;

import static org.junit.Assert.*;

import org.junit.Test;

import de.bramezo.validation.ValidationResult.ValidationResultType;
import de.bramezo.validation.objects.VString;

public class BankingTest
{
	/**
	 * Attaches one of the two plausibility checks to a VString of length 35 with an empty default,
	 * then sets the value and returns the type of its most important validation result.
	 */
	private static ValidationResultType check(String value, boolean creditorId)
	{
		VString v = new VString(35, "");
		if (creditorId)
			new GlaeubigerIDPlausibility(v);
		else
			new IBANPlausibility(v);
		v.setValue(value);
		return v.getMostImportantValidationResult().getType();
	}

	@Test
	public void ibanAndCreditorIdNeedTheirCheckDigits()
	{
		// The empty value is accepted. The failing cases differ from the first accepted IBAN by
		// their check digits, by one missing digit, or by hyphens and a shortened number.
		assertEquals(ValidationResultType.OK, check("", false));
		assertEquals(ValidationResultType.OK, check("DE89 3704 0044 0532 0130 00", false));
		assertEquals(ValidationResultType.OK, check("GB82WEST12345698765432", false));
		assertEquals(ValidationResultType.ERROR, check("DE88370400440532013000", false));
		assertEquals(ValidationResultType.ERROR, check("DE8937040044053201300", false));
		assertEquals(ValidationResultType.ERROR, check("DE89-3704-0044", false));

		assertEquals(ValidationResultType.OK, check("", true));
		assertEquals(ValidationResultType.OK, check("DE98ZZZ09999999999", true));
		// the business code is not part of the check
		assertEquals(ValidationResultType.OK, check("de98abc09999999999", true));
		// A changed last digit or one digit less fails the creditor id.
		assertEquals(ValidationResultType.ERROR, check("DE98ZZZ09999999998", true));
		assertEquals(ValidationResultType.ERROR, check("DE98ZZZ0999999999", true));
	}

	@Test
	public void changedAccountNeedsAPrenotification()
	{
		// While the listener is off, setting the purpose leaves the flag false; only after it is
		// switched on does an IBAN change set it.
		DebitNote note = new DebitNote();
		note.setPreNoteListenerEnabled(false);
		note.getDesignatedUse().setValue("Beitrag");
		assertFalse(note.getPrenotificationNeeded().isTrue());
		note.setPreNoteListenerEnabled(true);
		note.getIBAN().setValue("DE89370400440532013000");
		assertTrue(note.getPrenotificationNeeded().isTrue());
	}
}
