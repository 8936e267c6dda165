/*
 * Groups child conditions of which at least one must hold, and renders them as one parenthesized
 * SQL disjunction. Adding or removing a child keeps that child's parent link in step with
 * membership, and null children are ignored.
 */
package de.bramezo.application.export;

import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidateableObjectContainer;
import de.bramezo.validation.objects.VList;

import java.util.ArrayList;
import java.util.List;

public class OrCondition extends AbstractCondition
{
	private VList<AbstractCondition> conditions = new VList<AbstractCondition>();

	public void add(AbstractCondition condition)
	{
		if (condition != null)
		{
			conditions.add(condition);
			condition.setParent(this);
		}
	}

	/**
	 * When the list holds no value, a new empty list is returned that is not attached to this
	 * condition, so adding to it has no effect.
	 */
	public List<AbstractCondition> getConditions()
	{
		List<AbstractCondition> list = conditions.getValue();
		if(list == null)
		{
			list = new ArrayList<>();
		}
		return list;
	}
	
	@Override
	public List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(
			boolean recursive)
	{
		List<ValidateableObjectContainer> list = super.getValidateableObjectContainersForCollector(recursive);
		list.add(conditions);
		return list;
	}

	@Override
	public List<ValidateableObject<?>> getValidateableObjectsForCollector()
	{
		List<ValidateableObject<?>> list = super.getValidateableObjectsForCollector();
		list.add(conditions);
		return list;
	}

	public void remove(AbstractCondition condition)
	{
		if (condition != null)
		{
			conditions.remove(condition);
			condition.setParent(null);
		}
	}

	/**
	 * A multi-line text form in which children are separated by CRLF and a comma; it is not valid
	 * SQL.
	 */
	@Override
	public String toString()
	{
		String str = "OR\r\n(\r\n";
		for (int i = 0; i < conditions.size(); i++)
		{
			AbstractCondition condition = conditions.get(i);
			if(i > 0)
			{
				str += "\r\n,";
			}
			str += condition.toString();
		}
		str += "\r\n)";
		return str;
	}

	/**
	 * Joins child SQL with OR inside padded parentheses. For example, children rendering A = 1 and
	 * B = 2 give " (A = 1 OR B = 2) ", and with no children the result is " () ". The parentheses
	 * keep the OR group intact when an enclosing AND joins it.
	 */
	@Override
	public String getSQL()
	{
		String sql = " (";
		for (int i = 0; i < conditions.size(); i++)
		{
			AbstractCondition condition= conditions.get(i);
			if (i > 0)
			{
				sql += " OR ";
			}
			sql += condition.getSQL();
		}
		sql += ") ";
		return sql;
	}
}
