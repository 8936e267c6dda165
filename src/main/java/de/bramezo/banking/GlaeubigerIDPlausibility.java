package de.bramezo.banking;

import de.bramezo.validation.AbstractPlausibility;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.objects.VString;

/**
 * Checks a SEPA creditor identifier (Gläubiger-ID), e.g. DE98ZZZ09999999999: country code, two
 * check digits, a three-character business code and the national id (11 characters in
 * Germany). The check digits are right by modulo 97 over national id, country code and check
 * digits; the business code is not part of it. Blanks are ignored; an empty id passes.
 */
public class GlaeubigerIDPlausibility extends AbstractPlausibility
{
	private VString id;

	public GlaeubigerIDPlausibility(VString id)
	{
		super(new ValidateableObject[] { id });
		this.id = id;
		setErrorMessage("Die Gläubiger-ID ist ungültig.");
		validate();
	}

	@Override
	public void doValidate()
	{
		if (id.isNotEmpty())
		{
			String value = id.getValue().replace(" ", "").toUpperCase();
			if (!value.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{3}[A-Z0-9]{1,28}") || value.startsWith("DE") && value.length() != 18
					|| !IBANPlausibility.isMod97(value.substring(7) + value.substring(0, 4)))
			{
				setError();
			}
		}
	}
}
