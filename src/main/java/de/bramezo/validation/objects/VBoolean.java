package de.bramezo.validation.objects;

import de.bramezo.validation.AbstractValidateableObject;

public class VBoolean extends AbstractValidateableObject<Boolean>
{
	private static final long serialVersionUID = -6002725427590425862L;

	public VBoolean()
	{
		super(Boolean.class);
	}

	/**
	 * The initial value is applied, so the new object counts as unchanged.
	 */
	public VBoolean(boolean initialValue)
	{
		this();
		setValue(initialValue, false);
		apply(false);
	}

	/**
	 * False for null.
	 */
	public boolean isTrue()
	{
		return Boolean.TRUE.equals(getValue());
	}
}
