package de.bramezo.opa;

/**
 * The comparisons of a Condition. getSQL gives the SQL after the column, with "?" for the value
 * (FieldCondition puts its literal there).
 */
public enum Operator
{
	EQUALS("= ?"),
	NOT_EQUAL("<> ?"),
	GREATER_EQUAL(">= ?"),
	LOWER_EQUAL("<= ?"),
	IN("IN (?)"),
	BEGINS_WITH("LIKE ?"),
	IS_NULL("IS NULL"),
	NOT_NULL("IS NOT NULL");

	private final String sql;

	private Operator(String sql)
	{
		this.sql = sql;
	}

	public String getSQL()
	{
		return sql;
	}

	/**
	 * The value as the SQL needs it: BEGINS_WITH appends the LIKE wildcard, the others leave it.
	 */
	public Object convertValue(Object value)
	{
		if(this == BEGINS_WITH && value != null)
		{
			return value + "%";
		}
		return value;
	}
}
