package de.bramezo.verein.banking;

import de.bramezo.validation.AbstractPlausibility;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.objects.VString;
import de.bramezo.verein.Localize;

/**
 * Checks only the length of a BIC: an empty BIC passes, otherwise the value must have exactly 8 or
 * 11 characters, so a 10-character value sets an error.
 */
public class BICPlausibility extends AbstractPlausibility
{
	private VString bic;

	public BICPlausibility(VString bic)
	{
		super(new ValidateableObject[] { bic });
		this.bic = bic;
		setErrorMessage(Localize.getString("BIC.plausibility.error.text"));
		setWarningMessage(Localize.getString("BIC.plausibility.warning.text"));
		// Validates at construction so the result is available as soon as the check is attached.
		validate();
	}

	@Override
	public void doValidate()
	{
		if (bic.isNotEmpty())
		{
			int l = bic.getValue().length();
			if (l != 8 && l != 11)
				setError();
		}
	}
}
