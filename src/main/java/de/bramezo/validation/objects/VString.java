package de.bramezo.validation.objects;

import de.bramezo.validation.AbstractValidateableObject;

/**
 * A text value. The maximum length is only a hint for the widgets; setValue does not cut.
 */
public class VString extends AbstractValidateableObject<String>
{
	private static final long serialVersionUID = 2181407718930719224L;

	/**
	 * Integer.MAX_VALUE means no limit.
	 */
	private int maxLength = Integer.MAX_VALUE;

	public VString()
	{
		super(String.class);
	}

	public VString(int maxLength)
	{
		this();
		this.maxLength = maxLength;
	}

	/**
	 * The initial value is applied, so the new object counts as unchanged.
	 */
	public VString(int maxLength, String initialValue)
	{
		this(maxLength);
		setValue(initialValue, false);
		apply(false);
	}

	public int getMaxLength()
	{
		return maxLength;
	}

	public void setMaxLength(int maxLength)
	{
		this.maxLength = maxLength;
	}

	/**
	 * No characters are restricted.
	 */
	public boolean allCharsAllowed(String text)
	{
		return true;
	}

	/**
	 * True for null and for "".
	 */
	public boolean isEmpty()
	{
		return getValue() == null || getValue().length() == 0;
	}

	public boolean isNotEmpty()
	{
		return !isEmpty();
	}
}
