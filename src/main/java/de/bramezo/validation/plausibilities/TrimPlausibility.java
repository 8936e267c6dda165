/*
 * Gives a VString a warning, not an error, when trimming would change its text, and checks it once
 * during construction.
 */
package de.bramezo.validation.plausibilities;

import de.bramezo.validation.AbstractPlausibility;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.objects.VString;

/**
 * Warning while the text starts or ends with white space.
 */
public class TrimPlausibility extends AbstractPlausibility
{
	private VString vstring;

	public TrimPlausibility(VString vstring, String warningMessage)
	{
		super(new ValidateableObject<?>[] { vstring });
		this.vstring = vstring;
		setWarningMessage(warningMessage);
		validate();
	}

	@Override
	public void doValidate()
	{
		String value = vstring.getValue();
		// A null value passes. trim removes leading and trailing characters up to U+0020, so " a"
		// differs from "a" and warns.
		if(value != null && !value.equals(value.trim()))
		{
			setWarning();
		}
	}
}
