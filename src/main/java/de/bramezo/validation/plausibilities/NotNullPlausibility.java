package de.bramezo.validation.plausibilities;

import de.bramezo.validation.AbstractPlausibility;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.objects.VString;

/**
 * Error while the value is null; for a VString also while it is empty, as the text fields write ""
 * and never null.
 */
public class NotNullPlausibility extends AbstractPlausibility
{
	private ValidateableObject<?> vobject;

	public NotNullPlausibility(ValidateableObject<?> vobject, String errorMessage)
	{
		super(new ValidateableObject<?>[] { vobject });
		this.vobject = vobject;
		setErrorMessage(errorMessage);
		validate();
	}

	@Override
	public void doValidate()
	{
		if(vobject.isNull() || vobject instanceof VString && ((VString) vobject).isEmpty())
		{
			setError();
		}
	}
}
