package de.bramezo.opa;

/**
 * Converts a field's value to the value of its column and back.
 */
public abstract class AbstractConverter
{
	/**
	 * From the Java value to the column value.
	 */
	public abstract Object fromObject(Object object);

	/**
	 * From the column value to the Java value.
	 */
	public abstract Object toObject(Object object);
}
