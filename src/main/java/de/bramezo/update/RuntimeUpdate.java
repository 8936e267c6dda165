package de.bramezo.update;

import java.util.HashMap;
import java.util.Map;

/**
 * An update of the database that runs at each start; each one guards itself by its own SQL.
 */
public abstract class RuntimeUpdate
{
	/**
	 * Set when all runtime updates of this start have run.
	 */
	public static volatile boolean finished;

	private Map<String, String> parameters = new HashMap<String, String>();

	public void execute() throws Exception
	{
	}

	protected String getParameter(String name)
	{
		return parameters.get(name);
	}

	void setParameter(String name, String value)
	{
		parameters.put(name, value);
	}
}
