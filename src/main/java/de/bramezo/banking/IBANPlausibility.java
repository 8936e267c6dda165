package de.bramezo.banking;

import de.bramezo.validation.AbstractPlausibility;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.objects.VString;

import java.math.BigInteger;

/**
 * Checks an IBAN (ISO 13616): country code, two check digits and the account part, with the
 * check digits right by modulo 97. Blanks are ignored; an empty IBAN passes.
 */
public class IBANPlausibility extends AbstractPlausibility
{
	private static final BigInteger MOD = BigInteger.valueOf(97);

	private VString iban;

	public IBANPlausibility(VString iban)
	{
		super(new ValidateableObject[] { iban });
		this.iban = iban;
		setErrorMessage("Die IBAN ist ungültig.");
		validate();
	}

	@Override
	public void doValidate()
	{
		if (iban.isNotEmpty())
		{
			String value = iban.getValue().replace(" ", "").toUpperCase();
			// A German IBAN has 22 characters; no country has fewer than 15 or more than 34.
			if (!value.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}") || value.startsWith("DE") && value.length() != 22
					|| !isMod97(value.substring(4) + value.substring(0, 4)))
			{
				setError();
			}
		}
	}

	/**
	 * True if the text, with each letter replaced by its number (A = 10 ... Z = 35), leaves 1
	 * when divided by 97. Used for the IBAN and the creditor identifier.
	 */
	static boolean isMod97(String text)
	{
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
		{
			digits.append(Character.digit(text.charAt(i), 36));
		}
		return new BigInteger(digits.toString()).mod(MOD).intValue() == 1;
	}
}
