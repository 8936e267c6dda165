package de.bramezo.opa;

import java.util.ArrayList;
import java.util.List;

/**
 * Conditions and nested groups joined by AND (the default) or OR.
 */
public class ConditionGroup
{
	public enum Operator
	{
		AND, OR
	}

	private final Operator operator;

	/**
	 * Conditions and groups in the order added.
	 */
	private final List<Object> parts = new ArrayList<Object>();

	public ConditionGroup()
	{
		this(Operator.AND);
	}

	public ConditionGroup(Operator operator)
	{
		this.operator = operator;
	}

	public void addCondition(Condition condition)
	{
		parts.add(condition);
	}

	public void addGroup(ConditionGroup group)
	{
		parts.add(group);
	}

	Operator getOperator()
	{
		return operator;
	}

	List<Object> getParts()
	{
		return parts;
	}
}
