package de.bramezo.opa;

/**
 * One comparison of a ComplexCondition: an attribute of the main class (path null) or of the class
 * reached by one of its paths, compared with a value. An entity value compares by its primary key.
 */
public class Condition
{
	private final String path;

	private final String attribute;

	private final Operator operator;

	private final Object value;

	/**
	 * An SQL expression around the column, which stands in it as ${FIELD}.
	 */
	private final String fieldExpression;

	private boolean ignoreCase;

	public Condition(String path, String attribute, Operator operator, Object value)
	{
		this(path, attribute, operator, value, null);
	}

	public Condition(String path, String attribute, Operator operator, Object value, String fieldExpression)
	{
		this.path = path;
		this.attribute = attribute;
		this.operator = operator;
		this.value = value;
		this.fieldExpression = fieldExpression;
	}

	public void setIgnoreCase(boolean ignoreCase)
	{
		this.ignoreCase = ignoreCase;
	}

	String getPath()
	{
		return path;
	}

	String getAttribute()
	{
		return attribute;
	}

	Operator getOperator()
	{
		return operator;
	}

	Object getValue()
	{
		return value;
	}

	String getFieldExpression()
	{
		return fieldExpression;
	}

	boolean isIgnoreCase()
	{
		return ignoreCase;
	}
}
