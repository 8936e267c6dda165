/*
 * Renders a single column test as SQL by filling the operator's template with the value, which is
 * quoted and escaped according to the field's type.
 */
package de.bramezo.application.export;

import de.bramezo.opa.Operator;
import de.bramezo.util.HasId;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.objects.VString;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

public class FieldCondition extends AbstractCondition
{
	private Field field;
	private Operator operator;
	private VString value = new VString();

	public Field getField()
	{
		return field;
	}

	public void setField(Field field)
	{
		this.field = field;
	}

	public VString getValue()
	{
		return value;
	}
	
	/**
	 * Splits the value on semicolons for list operators; Java's split drops trailing empty parts,
	 * so "a;b;" gives [a, b]. Returns null when the value is empty.
	 */
	public String[] getValues()
	{
		if(value.isNotEmpty())
		{
			return value.getValue().split(";");
		}
		return null;
	}

	@Override
	public String toString()
	{
		return getSQL();
	}

	/**
	 * Returns null when the field has no type. Otherwise each type branch prepares val in its own
	 * way. Strings have their quotes doubled and are wrapped after operator conversion, and
	 * numbers pass through BigDecimal, so " 1e3 " becomes 1000. Dates are quoted, and ID types
	 * turn the list value into a quoted comma list, so "a;b" becomes 'a', 'b'. Every ? in the
	 * template then receives the result.
	 */
	@Override
	public String getSQL()
	{
		if(field.getType() == null)
		{
			return null;
		}
		String sql = operator.getSQL();
		String val = value.getValue();
		if(field.getType().isAssignableFrom(String.class))
		{
			if(val != null)
			{
				val = val.replaceAll("'", "''");
				val = (String) operator.convertValue(val);
				val = "'" + val + "'";
			}
		}
		if(field.getType().isAssignableFrom(Double.class))
		{
			if(val != null)
			{
				val = new BigDecimal(val.trim()).toPlainString();
			}
			val = (String) operator.convertValue(val);
		}
		if(field.getType().isAssignableFrom(Date.class))
		{
			if(val != null)
			{
				val = "\'" + val.replace("'", "''") + "\'";
			}
		}
		if(HasId.class.isAssignableFrom(field.getType()))
		{
			val = "";
			String[] values = getValues();
			for(int i = 0; values != null && i < values.length; i++)
			{
				if(i > 0)
				{
					val += ", ";
				}
				val += "\'" + values[i].replace("'", "''") + "\'";
			}
		}
		// the value is inserted literally, '$' and '\' must not act as group references; an empty
		// value is SQL NULL
		sql = sql.replaceAll("\\?", val == null ? "NULL" : Matcher.quoteReplacement(val));
		return field.getColumn() + " " + sql;
	}

	public Operator getOperator()
	{
		return operator;
	}

	public void setOperator(Operator operator)
	{
		this.operator = operator;
	}
	
	@Override
	public List<ValidateableObject<?>> getValidateableObjectsForCollector()
	{
		List<ValidateableObject<?>> list = super.getValidateableObjectsForCollector();
		list.add(value);
		return list;
	}
}
