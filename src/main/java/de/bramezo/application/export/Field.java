package de.bramezo.application.export;

import de.bramezo.util.GUID;

import java.util.List;

/**
 * A field of an export definition: the SQL column it selects and the class of its values. Name
 * and permissions are not stored; Export.loadDefinition sets them from the definition.
 */
public class Field implements Comparable<Field>
{
	private GUID id = new GUID();
	private String definitionID;
	private String column;
	private Class<?> type;

	private transient String name;
	private transient List<String> permissions;

	public String getDefinitionID()
	{
		return definitionID;
	}

	public void setDefinitionID(String definitionID)
	{
		this.definitionID = definitionID;
	}

	public String getColumn()
	{
		return column;
	}

	public void setColumn(String column)
	{
		this.column = column;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Class<?> getType()
	{
		return type;
	}

	public void setType(Class<?> type)
	{
		this.type = type;
	}

	public List<String> getPermissions()
	{
		return permissions;
	}

	public void setPermissions(List<String> permissions)
	{
		this.permissions = permissions;
	}

	/**
	 * By name, the header of the column.
	 */
	@Override
	public int compareTo(Field o)
	{
		return name.compareTo(o.name);
	}
}
