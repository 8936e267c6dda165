package de.bramezo.verein.banking;

import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.plausibilities.MinLengthPlausibility;

/**
 * Minimum-length check that only applies when the payment method is LASTSCHRIFT; the payment
 * method is registered as a second watched object so a change of it also triggers this check.
 */
public class MinLengthWithLastschrift extends MinLengthPlausibility
{
	private VZahlweise zahlweise;
	public MinLengthWithLastschrift(VZahlweise zahlweise, ValidateableObject<?> vobject, int minlength, String errmsg)
	{
		this(zahlweise, vobject, minlength, errmsg, true);
	}

	public MinLengthWithLastschrift(VZahlweise zahlweise, ValidateableObject<?> vobject, int minlength, String errmsg, boolean addPlausibilities)
	{
		// The base is told not to validate yet, because zahlweise is not set until the next line.
		super(vobject, minlength, errmsg, false);
		this.zahlweise = zahlweise;
		addValidateableObject(zahlweise);
		// Passing false lets a subclass finish its own setup before the first validation.
		if(addPlausibilities)
			validate();
	}

	@Override
	public void doValidate()
	{
		if (!zahlweise.isNull() && zahlweise.getValue().equals(Zahlweise.LASTSCHRIFT))
		{
			setOk();
			// Index 0 is the checked object, registered by the base constructor before zahlweise
			// was added.
			ValidateableObject<?> vobject = (ValidateableObject<?>) getVobjects().get(0);
			if (vobject.isNotNull())
			{
				// The value is measured in its text form, so a number 12 counts as 2 characters
				// against the minimum.
				if (("" + vobject.getValue()).length() < getMinLength())
				{
					setError();
				}
			}
			else
				setError();
		}
	}
}
