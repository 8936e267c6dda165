package de.bramezo.validation.objects;

import de.bramezo.util.Time;
import de.bramezo.validation.AbstractPlausibility;
import de.bramezo.validation.AbstractValidateableObject;
import de.bramezo.validation.ValidateableObject;

/**
 * A time of day. Its first plausibility is always an InvalidTimePlausibility, which the time field
 * sets while its text is no time.
 */
public class VTime extends AbstractValidateableObject<Time>
{
	private static final long serialVersionUID = -5287496395478064153L;

	public VTime()
	{
		super(Time.class);
	}

	@Override
	protected void addBuiltInPlausibilities()
	{
		new InvalidTimePlausibility(this);
	}

	public static class InvalidTimePlausibility extends AbstractPlausibility
	{
		private boolean invalid;

		public InvalidTimePlausibility(VTime vtime)
		{
			super(new ValidateableObject<?>[] { vtime });
			setErrorMessage("Ungültige Uhrzeit");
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
