/*
 * Carries a value change to AttributeChangeListener.attributeChanged: the old value, the new value
 * and its kind. All are fixed in the constructor.
 */
package de.bramezo.util;

import java.util.EventObject;

/**
 * Tells that a value of the source changed from oldValue to newValue.
 */
public class AttributeChangeEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	public enum Type
	{
		APPLY, TEMPORARY_CHANGE, RESET
	}

	private final Object oldValue;

	private final Object newValue;

	private final Type type;

	/**
	 * The values and type may be null, but source may not, since EventObject throws
	 * IllegalArgumentException for a null source.
	 */
	public AttributeChangeEvent(Object source, Object oldValue, Object newValue, Type type)
	{
		super(source);
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.type = type;
	}

	public Object getOldValue()
	{
		return oldValue;
	}

	public Object getNewValue()
	{
		return newValue;
	}

	public Type getType()
	{
		return type;
	}
}
