package de.bramezo.verein.banking;

import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidationResult;
import de.bramezo.validation.objects.VString;

/**
 * Applies the LASTSCHRIFT minimum-length check only while the IBAN is empty; with any IBAN entered
 * the result stays OK.
 */
public class MinLengthWithLastschriftWithoutIBAN extends MinLengthWithLastschrift
{
	private VString iban;

	public MinLengthWithLastschriftWithoutIBAN(VZahlweise zahlweise, ValidateableObject<?> vobject, VString iban, int minlength, String errmsg)
	{
		// False defers validation until the iban field is set below.
		super(zahlweise, vobject, minlength, errmsg, false);
		this.iban = iban;
		addValidateableObject(iban);
		validate();
	}
	@Override
	public ValidationResult validate()
	{		
		setOk();

		// The null test skips the check while iban is not yet assigned.
		if (iban != null && iban.isEmpty())
			super.validate();
		plausibilityChecked();
		return getResult();
	}

}
