package de.bramezo.validation.plausibilities;

import de.bramezo.validation.AbstractPlausibility;
import de.bramezo.validation.ValidateableObject;

/**
 * Error while the value is null or its text is shorter than the minimum length.
 */
public class MinLengthPlausibility extends AbstractPlausibility
{
	private ValidateableObject<?> vobject;

	private int minLength;

	public MinLengthPlausibility(ValidateableObject<?> vobject, int minLength, String errorMessage)
	{
		this(vobject, minLength, errorMessage, true);
	}

	/**
	 * With validateNow false the subclass calls validate itself once it is set up.
	 */
	public MinLengthPlausibility(ValidateableObject<?> vobject, int minLength, String errorMessage, boolean validateNow)
	{
		super(new ValidateableObject<?>[] { vobject });
		this.vobject = vobject;
		this.minLength = minLength;
		setErrorMessage(errorMessage);
		if(validateNow)
		{
			validate();
		}
	}

	public int getMinLength()
	{
		return minLength;
	}

	@Override
	public void doValidate()
	{
		if(vobject.isNull() || ("" + vobject.getValue()).length() < minLength)
		{
			setError();
		}
	}
}
