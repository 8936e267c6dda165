package de.bramezo.validation;

import java.util.EventObject;

/**
 * Sent by a validateable object after its plausibilities were checked.
 */
public class ValidationEvent extends EventObject
{
	private static final long serialVersionUID = 5206455286306478914L;

	public ValidationEvent(ValidateableObject<?> source)
	{
		super(source);
	}
}
