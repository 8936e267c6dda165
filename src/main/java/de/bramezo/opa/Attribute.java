package de.bramezo.opa;

import de.bramezo.util.AbstractNamedObject;
import de.bramezo.util.GUID;
import de.bramezo.validation.AbstractValidateableObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.Date;

/**
 * The mapping of one field. A V-object field is mapped by its value class; its value is read with
 * getValue and, on load, set with setValue(v, false) and apply(false), so a loaded object is
 * unchanged.
 */
public class Attribute
{
	enum Kind
	{
		/**
		 * A column of its own.
		 */
		VALUE,
		/**
		 * An entity: the column name_id holds its primary key.
		 */
		REFERENCE,
		/**
		 * A list of entities: the link table Owner_name(owner_id, item_id, pos).
		 */
		LIST
	}

	private final Field field;

	private final Kind kind;

	/**
	 * The value class, the referenced class or the class of the list items.
	 */
	private final Class<?> type;

	private final boolean vobject;

	private final String column;

	private final String sqlType;

	private final boolean owned;

	private final AbstractConverter converter;

	Attribute(Field field, Kind kind, Class<?> type, boolean vobject, String column, String sqlType, boolean owned, AbstractConverter converter)
	{
		this.field = field;
		this.kind = kind;
		this.type = type;
		this.vobject = vobject;
		this.column = column;
		this.sqlType = sqlType;
		this.owned = owned;
		this.converter = converter;
		field.setAccessible(true);
	}

	String getName()
	{
		return field.getName();
	}

	Kind getKind()
	{
		return kind;
	}

	Class<?> getType()
	{
		return type;
	}

	/**
	 * The column, or for a list the name part of the link table.
	 */
	String getColumn()
	{
		return column;
	}

	String getSqlType()
	{
		return sqlType;
	}

	boolean isOwned()
	{
		return owned;
	}

	/**
	 * The value of the field, taken out of its V-object.
	 */
	Object get(Object obj) throws IllegalAccessException
	{
		Object value = field.get(obj);
		if(vobject && value != null)
		{
			return ((AbstractValidateableObject<?>) value).getValue();
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	void set(Object obj, Object value) throws ReflectiveOperationException
	{
		if(vobject)
		{
			AbstractValidateableObject<Object> vo = (AbstractValidateableObject<Object>) field.get(obj);
			if(vo == null)
			{
				Constructor<?> constructor = field.getType().getDeclaredConstructor();
				constructor.setAccessible(true);
				vo = (AbstractValidateableObject<Object>) constructor.newInstance();
				field.set(obj, vo);
			}
			vo.setValue(value, false);
			vo.apply(false);
		}
		else if(value != null || !field.getType().isPrimitive())
		{
			field.set(obj, value);
		}
	}

	/**
	 * A Java value of this attribute as the database takes it.
	 */
	Object toDatabase(Object value)
	{
		if(value == null)
		{
			return null;
		}
		if(converter != null && type.isInstance(value))
		{
			return converter.fromObject(value);
		}
		return toParameter(value);
	}

	/**
	 * A value of a condition or a column as JDBC takes it. Entities are handled by the
	 * EntityManager before.
	 */
	static Object toParameter(Object value)
	{
		if(value instanceof GUID)
		{
			return value.toString();
		}
		if(value instanceof Date && !(value instanceof Timestamp))
		{
			return new Timestamp(((Date) value).getTime());
		}
		if(value instanceof AbstractNamedObject)
		{
			return ((AbstractNamedObject) value).getId();
		}
		if(value instanceof Enum)
		{
			return ((Enum<?>) value).name();
		}
		if(value instanceof Class)
		{
			return ((Class<?>) value).getName();
		}
		return value;
	}

	/**
	 * A column value as the Java value of this VALUE attribute.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	Object fromDatabase(Object value) throws ClassNotFoundException
	{
		if(value == null)
		{
			return null;
		}
		if(converter != null)
		{
			return converter.toObject(value);
		}
		Class<?> t = wrap(type);
		if(t == GUID.class)
		{
			return GUID.fromString(value.toString());
		}
		if(t == String.class)
		{
			return value.toString();
		}
		if(t == Integer.class)
		{
			return ((Number) value).intValue();
		}
		if(t == Long.class)
		{
			return ((Number) value).longValue();
		}
		if(t == Double.class)
		{
			return ((Number) value).doubleValue();
		}
		if(t == Float.class)
		{
			return ((Number) value).floatValue();
		}
		if(Date.class.isAssignableFrom(t))
		{
			return new Date(((Date) value).getTime());
		}
		if(AbstractNamedObject.class.isAssignableFrom(t))
		{
			return AbstractNamedObject.getById(t, ((Number) value).intValue());
		}
		if(t.isEnum())
		{
			return Enum.valueOf((Class) t, value.toString());
		}
		if(t == Class.class)
		{
			return Class.forName(value.toString());
		}
		return value;
	}

	/**
	 * The SQL type of a value class, or null if it has none.
	 */
	static String sqlTypeOf(Class<?> type)
	{
		Class<?> t = wrap(type);
		if(t == String.class || t == GUID.class || t == Class.class || t.isEnum())
		{
			return "VARCHAR";
		}
		if(t == Integer.class || AbstractNamedObject.class.isAssignableFrom(t))
		{
			return "INT";
		}
		if(t == Long.class)
		{
			return "BIGINT";
		}
		if(t == Double.class || t == Float.class)
		{
			return "DOUBLE";
		}
		if(t == Boolean.class)
		{
			// a primitive flag such as deleted is never NULL, also in rows made before its column
			return type.isPrimitive() ? "BOOLEAN DEFAULT FALSE" : "BOOLEAN";
		}
		if(Date.class.isAssignableFrom(t))
		{
			return "TIMESTAMP";
		}
		return null;
	}

	static Class<?> wrap(Class<?> type)
	{
		if(!type.isPrimitive())
		{
			return type;
		}
		if(type == int.class)
		{
			return Integer.class;
		}
		if(type == long.class)
		{
			return Long.class;
		}
		if(type == double.class)
		{
			return Double.class;
		}
		if(type == float.class)
		{
			return Float.class;
		}
		if(type == boolean.class)
		{
			return Boolean.class;
		}
		return type;
	}
}
