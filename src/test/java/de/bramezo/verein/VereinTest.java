/*
 * Checks the club's default plausibilities on the creditor identifier and on the account's IBAN
 * and BIC. A value with a wrong check digit or length is an error, and the corrected one is OK.
 */
package de.bramezo.verein;

import static org.junit.Assert.*;

import org.junit.Test;

import de.bramezo.authentication.AuthenticationContext;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidationResult.ValidationResultType;

public class VereinTest
{
	private static ValidationResultType type(ValidateableObject<?> v)
	{
		return v.getMostImportantValidationResult().getType();
	}

	@Test
	public void vereinChecksCreditorIdIbanAndBic()
	{
		Verein verein = new Verein(new AuthenticationContext());
		verein.addDefaultPlausibilities();
		// Check digits 97 fail where 98 passes below; the IBAN differs from the valid one only in
		// its last digit, which breaks the mod-97 checksum.
		verein.getGlaeubigerID().setValue("DE97ZZZ09999999999");
		verein.getAccount().getIBAN().setValue("DE89370400440532013001");
		// Nine characters fit neither BIC length; the 8-character form below passes.
		verein.getAccount().getBIC().setValue("COBADEFF1");
		assertEquals(ValidationResultType.ERROR, type(verein.getGlaeubigerID()));
		assertEquals(ValidationResultType.ERROR, type(verein.getAccount().getIBAN()));
		assertEquals(ValidationResultType.ERROR, type(verein.getAccount().getBIC()));

		verein.getGlaeubigerID().setValue("DE98ZZZ09999999999");
		verein.getAccount().getIBAN().setValue("DE89370400440532013000");
		verein.getAccount().getBIC().setValue("COBADEFF");
		assertEquals(ValidationResultType.OK, type(verein.getGlaeubigerID()));
		assertEquals(ValidationResultType.OK, type(verein.getAccount().getIBAN()));
		assertEquals(ValidationResultType.OK, type(verein.getAccount().getBIC()));
	}
}
