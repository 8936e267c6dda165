package de.bramezo.validation;

import java.io.Serializable;

/**
 * The outcome of one plausibility check.
 */
public class ValidationResult implements Serializable
{
	private static final long serialVersionUID = -2769521939286581398L;

	/**
	 * Ordered by severity, lowest first.
	 */
	public enum ValidationResultType
	{
		OK, INFO, WARNING, ERROR, FATAL
	}

	private ValidationResultType type;

	private String message;

	public ValidationResult(ValidationResultType type, String message)
	{
		this.type = type;
		this.message = message;
	}

	public ValidationResultType getType()
	{
		return type;
	}

	/**
	 * May be null.
	 */
	public String getMessage()
	{
		return message;
	}
}
