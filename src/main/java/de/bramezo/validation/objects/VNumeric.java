package de.bramezo.validation.objects;

import de.bramezo.validation.AbstractValidateableObject;

/**
 * A number with a range; the range is handed to the numeric fields, which enforce it.
 */
public abstract class VNumeric<T extends Number> extends AbstractValidateableObject<T>
{
	private static final long serialVersionUID = -8260987468416426374L;

	private T minValue;

	private T maxValue;

	protected VNumeric(Class<T> valueClass, T minValue, T maxValue)
	{
		super(valueClass);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public T getMinValue()
	{
		return minValue;
	}

	/**
	 * Integer.MAX_VALUE or Double.MAX_VALUE means no limit.
	 */
	public T getMaxValue()
	{
		return maxValue;
	}

	public void setMaxValue(T maxValue)
	{
		this.maxValue = maxValue;
	}
}
