package de.bramezo.validation.objects;

import de.bramezo.validation.AbstractPlausibility;
import de.bramezo.validation.AbstractValidateableObject;
import de.bramezo.validation.ValidateableObject;

import java.util.Date;

/**
 * A date. Its first plausibility is always an InvalidDatePlausibility, which the date field sets
 * while its text is no date.
 */
public class VDate extends AbstractValidateableObject<Date>
{
	private static final long serialVersionUID = 2836905870958313347L;

	public VDate()
	{
		super(Date.class);
	}

	@Override
	protected void addBuiltInPlausibilities()
	{
		new InvalidDatePlausibility(this);
	}

	public static class InvalidDatePlausibility extends AbstractPlausibility
	{
		private boolean invalid;

		public InvalidDatePlausibility(VDate vdate)
		{
			super(new ValidateableObject<?>[] { vdate });
			setErrorMessage("Ungültiges Datum");
		}

		public void setInvalid(boolean invalid)
		{
			this.invalid = invalid;
			validate();
		}

		@Override
		public void doValidate()
		{
			if(invalid)
			{
				setError();
			}
		}
	}
}
