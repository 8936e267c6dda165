package de.bramezo.validation.objects;

public class VInteger extends VNumeric<Integer>
{
	private static final long serialVersionUID = 4528012733017466359L;

	public VInteger()
	{
		this(Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	public VInteger(int minValue, int maxValue)
	{
		super(Integer.class, minValue, maxValue);
	}

	/**
	 * The initial value is applied, so the new object counts as unchanged.
	 */
	public VInteger(int value, int minValue, int maxValue)
	{
		this(minValue, maxValue);
		setValue(value, false);
		apply(false);
	}
}
