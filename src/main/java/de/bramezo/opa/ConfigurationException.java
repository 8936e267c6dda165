package de.bramezo.opa;

/**
 * A mapping file that cannot be read, or a class the mapping cannot handle. Unchecked, as
 * createEntityManager and getCacheKey are called without a throws clause.
 */
public class ConfigurationException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message)
	{
		super(message);
	}

	public ConfigurationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
