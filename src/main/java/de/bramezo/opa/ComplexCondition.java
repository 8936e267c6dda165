/*
 * Builds the SELECT statement for a query on one mapped class. toSQL first joins the class of each
 * path and records its alias and mapper under the path name, with null standing for the main class
 * as t0. Conditions and native columns are then resolved through those two maps to alias.column.
 * Values never go into the SQL text: each "?" gets its value appended to params in the order the
 * placeholders appear, so the caller binds params by index. The EntityManager supplies the table
 * mappers and converts each value to a JDBC parameter. The setters must be called before toSQL,
 * whose output reflects their state at that moment.
 */
package de.bramezo.opa;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A query on a class by groups of conditions. Each path names a reference or list field of the
 * class; its class is joined, so conditions and native columns can name its attributes. The
 * result is loaded to the given depth (default: the whole graph).
 */
public class ComplexCondition<T>
{
	private final EntityManager em;

	private final Class<T> mappedClass;

	private ConditionGroup conditions = new ConditionGroup();

	private int depth = Integer.MAX_VALUE;

	private String[] paths = new String[0];

	private boolean distinct;

	private List<AttributeByPath> nativeAttributes;

	/**
	 * Always qualified with t0, so it must be an attribute of the main class, not of a path.
	 */
	private Attribute orderBy;

	public ComplexCondition(EntityManager em, Class<T> mappedClass)
	{
		this.em = em;
		this.mappedClass = mappedClass;
	}

	public void setConditions(ConditionGroup conditions)
	{
		this.conditions = conditions;
	}

	public void setDepth(int depth)
	{
		this.depth = depth;
	}

	public void setPaths(String[] paths)
	{
		this.paths = paths;
	}

	public void setDistinct(boolean distinct)
	{
		this.distinct = distinct;
	}

	/**
	 * Selects just these columns; the query is then run by getByComplexConditionAsResultSet.
	 */
	public void setNative(List<AttributeByPath> nativeAttributes)
	{
		this.nativeAttributes = nativeAttributes;
	}

	public void setOrderBy(Attribute orderBy)
	{
		this.orderBy = orderBy;
	}

	Class<T> getMappedClass()
	{
		return mappedClass;
	}

	int getDepth()
	{
		return depth;
	}

	/**
	 * The SELECT over the table of one mapped class; the values of its "?" are added to params.
	 */
	String toSQL(ObjectMapper mapper, List<Object> params) throws PersistenceException
	{
		Map<String, String> aliases = new HashMap<String, String>();
		Map<String, ObjectMapper> mappers = new HashMap<String, ObjectMapper>();
		StringBuilder from = new StringBuilder(" FROM " + mapper.getTable() + " t0");
		for(int i = 0; i < paths.length; i++)
		{
			Attribute attribute = getAttribute(mapper, paths[i]);
			ObjectMapper target = em.getTableMapper(attribute.getType());
			String alias = "p" + i;
			if(attribute.getKind() == Attribute.Kind.REFERENCE)
			{
				// A reference path at index 0 gives " JOIN <target table> p0 ON p0.id =
				// t0.<column>", an inner join, so rows whose reference is NULL drop out.
				from.append(" JOIN " + target.getTable() + " " + alias + " ON " + alias + ".id = t0." + attribute.getColumn());
			}
			else if(attribute.getKind() == Attribute.Kind.LIST)
			{
				String link = "l" + i;
				// A list path at index 1 joins through its link table: l1.owner_id = t0.id and
				// p1.id = l1.item_id. An owner with three items then comes back three times, which
				// setDistinct can collapse.
				from.append(" JOIN " + mapper.getLinkTable(attribute) + " " + link + " ON " + link + ".owner_id = t0.id");
				from.append(" JOIN " + target.getTable() + " " + alias + " ON " + alias + ".id = " + link + ".item_id");
			}
			else
			{
				// A VALUE attribute cannot be joined.
				throw new PersistenceException("Path " + paths[i] + " is no reference");
			}
			aliases.put(paths[i], alias);
			mappers.put(paths[i], target);
		}
		// Added after the loop so conditions on the main class need no path.
		aliases.put(null, "t0");
		mappers.put(null, mapper);

		StringBuilder sql = new StringBuilder("SELECT ");
		if(distinct)
		{
			sql.append("DISTINCT ");
		}
		if(nativeAttributes == null)
		{
			sql.append("t0.*");
		}
		else
		{
			for(int i = 0; i < nativeAttributes.size(); i++)
			{
				AttributeByPath attr = nativeAttributes.get(i);
				sql.append(i > 0 ? ", " : "").append(getColumn(aliases, mappers, attr.getPath(), attr.getAttribute()));
			}
		}
		sql.append(from);
		// A null or empty top-level group adds no WHERE clause at all.
		if(conditions != null && !conditions.getParts().isEmpty())
		{
			sql.append(" WHERE ").append(toSQL(conditions, aliases, mappers, params));
		}
		if(orderBy != null)
		{
			sql.append(" ORDER BY t0.").append(orderBy.getColumn());
		}
		return sql.toString();
	}

	private String toSQL(ConditionGroup group, Map<String, String> aliases, Map<String, ObjectMapper> mappers, List<Object> params) throws PersistenceException
	{
		if(group.getParts().isEmpty())
		{
			// Only nested groups can reach this, since the top level is checked before.
			return "TRUE";
		}
		StringBuilder sql = new StringBuilder("(");
		for(int i = 0; i < group.getParts().size(); i++)
		{
			if(i > 0)
			{
				// Every part is joined by the group's own operator, e.g. an OR group of two
				// conditions gives "(c1 OR c2)", and nesting keeps the parentheses.
				sql.append(" ").append(group.getOperator().name()).append(" ");
			}
			Object part = group.getParts().get(i);
			if(part instanceof ConditionGroup)
			{
				sql.append(toSQL((ConditionGroup) part, aliases, mappers, params));
			}
			else
			{
				sql.append(toSQL((Condition) part, aliases, mappers, params));
			}
		}
		return sql.append(")").toString();
	}

	private String toSQL(Condition condition, Map<String, String> aliases, Map<String, ObjectMapper> mappers, List<Object> params) throws PersistenceException
	{
		String field = getColumn(aliases, mappers, condition.getPath(), condition.getAttribute());
		Attribute attribute = getAttribute(mappers.get(condition.getPath()), condition.getAttribute());
		if(condition.getFieldExpression() != null)
		{
			// E.g. "YEAR(${FIELD})" with column p0.born becomes "YEAR(p0.born)".
			field = condition.getFieldExpression().replace("${FIELD}", field);
		}
		String value = "?";
		if(condition.isIgnoreCase())
		{
			// Both sides are lowered, so the comparison ignores case whatever the operator.
			field = "LOWER(" + field + ")";
			value = "LOWER(?)";
		}
		Operator op = condition.getOperator();
		if(op == Operator.IS_NULL || op == Operator.NOT_NULL)
		{
			// These add no parameter; the condition's value is ignored.
			return field + " " + op.getSQL();
		}
		if(op == Operator.IN)
		{
			List<Object> values = toList(condition.getValue());
			if(values.isEmpty())
			{
				// An empty list matches nothing and avoids writing an empty "IN ()".
				return "FALSE";
			}
			StringBuilder in = new StringBuilder();
			for(Object v : values)
			{
				in.append(in.length() > 0 ? ", " : "").append(value);
				// One placeholder per element, each converted for the attribute: [1, 2, 3] gives
				// "IN (?, ?, ?)" and three params, or "LOWER(?)" three times with ignoreCase.
				params.add(em.toParameter(attribute, v));
			}
			return field + " IN (" + in + ")";
		}
		// The single value is converted by the operator first, then placed where the operator's
		// SQL has its "?".
		params.add(em.toParameter(attribute, op.convertValue(condition.getValue())));
		return field + " " + op.getSQL().replace("?", value);
	}

	/**
	 * A Collection is copied and an array, primitive ones too, is unpacked through reflection. Any
	 * other value becomes a one-element list, so a null value still gives "IN (?)" with a null
	 * parameter.
	 */
	private static List<Object> toList(Object value)
	{
		List<Object> list = new ArrayList<Object>();
		if(value instanceof Collection)
		{
			list.addAll((Collection<?>) value);
		}
		else if(value != null && value.getClass().isArray())
		{
			for(int i = 0; i < Array.getLength(value); i++)
			{
				list.add(Array.get(value, i));
			}
		}
		else
		{
			list.addAll(Arrays.asList(value));
		}
		return list;
	}

	private String getColumn(Map<String, String> aliases, Map<String, ObjectMapper> mappers, String path, String name) throws PersistenceException
	{
		// A path not given to setPaths has no alias and fails here; the null path is always
		// present.
		if(!aliases.containsKey(path))
		{
			throw new PersistenceException("Path " + path + " is not set on the query of " + mappedClass.getName());
		}
		return aliases.get(path) + "." + getAttribute(mappers.get(path), name).getColumn();
	}

	private static Attribute getAttribute(ObjectMapper mapper, String name) throws PersistenceException
	{
		Attribute attribute = mapper.getAttribute(name);
		if(attribute == null)
		{
			throw new PersistenceException(mapper.getMappedClass().getName() + " has no attribute " + name);
		}
		return attribute;
	}
}
