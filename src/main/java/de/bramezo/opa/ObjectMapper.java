/*
 * Builds the mapping of one entity class by walking its fields from the class up through its
 * superclasses and turning each field into an Attribute of kind VALUE, REFERENCE or LIST. Each
 * field is classified with the EntityManager's configuration: renamed columns, owned fields,
 * converters and which classes are entities. EntityManager then reads the table, primary key,
 * attributes and link-table names to build its SQL, and calls newInstance to fill rows into
 * objects.
 */
package de.bramezo.opa;

import de.bramezo.validation.AbstractValidateableObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The mapping of one class: every non-static, non-transient field of the class and its
 * superclasses. Table = simple class name, column = field name, a reference x is the column x_id,
 * a list of entities the link table Table_field. The mapping file may rename a table or a column
 * and marks the owned fields, which store cascades into.
 */
public class ObjectMapper
{
	private final Class<?> mappedClass;

	private final String table;

	private final Map<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();

	ObjectMapper(EntityManager em, Class<?> mappedClass)
	{
		this.mappedClass = mappedClass;
		this.table = em.getTableName(mappedClass);
		// The walk starts at the class itself, and names already seen are skipped, so a subclass
		// field hides a superclass field of the same name.
		for(Class<?> c = mappedClass; c != null && c != Object.class; c = c.getSuperclass())
		{
			for(Field field : c.getDeclaredFields())
			{
				int mod = field.getModifiers();
				if(Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic() || attributes.containsKey(field.getName()))
				{
					continue;
				}
				attributes.put(field.getName(), createAttribute(em, field));
			}
		}
		// The field named id is the primary key of every table, so a class without one cannot be
		// mapped.
		if(attributes.get("id") == null)
		{
			throw new ConfigurationException(mappedClass.getName() + " has no field id");
		}
	}

	private Attribute createAttribute(EntityManager em, Field field)
	{
		boolean vobject = AbstractValidateableObject.class.isAssignableFrom(field.getType());
		// For a V-object field, the stored type is the value the object wraps, not the field's own
		// class.
		Type type = vobject ? getValueType(field.getType()) : field.getGenericType();
		Class<?> raw = getRawClass(type);
		String name = field.getName();
		String column = em.getColumnName(mappedClass, name);
		boolean owned = em.isOwned(mappedClass, name);
		if(raw != null && List.class.isAssignableFrom(raw))
		{
			// the item class is in the field's own type: VList<Mitglied>, List<Rule>
			Type itemType = null;
			// The item class comes from the field's generic type, so a raw List has no item class
			// and is rejected below.
			if(field.getGenericType() instanceof ParameterizedType)
			{
				itemType = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
			}
			Class<?> item = getRawClass(itemType);
			if(item == null || !em.isEntityType(item))
			{
				throw new ConfigurationException("Field " + mappedClass.getName() + "." + name + " is no list of a mapped class");
			}
			return new Attribute(field, Attribute.Kind.LIST, item, vobject, column == null ? name : column, null, owned, null);
		}
		if(raw == null)
		{
			throw new ConfigurationException("Field " + mappedClass.getName() + "." + name + " has no value class");
		}
		// A converter for the class wins over the built-in SQL type, which in turn wins over
		// treating the class as a reference.
		EntityManager.ConverterEntry converter = em.getConverter(raw);
		if(converter != null)
		{
			return new Attribute(field, Attribute.Kind.VALUE, raw, vobject, column == null ? name : column, converter.sqlType, owned, converter.converter);
		}
		String sqlType = Attribute.sqlTypeOf(raw);
		if(sqlType != null)
		{
			return new Attribute(field, Attribute.Kind.VALUE, raw, vobject, column == null ? name : column, sqlType, owned, null);
		}
		if(em.isEntityType(raw))
		{
			return new Attribute(field, Attribute.Kind.REFERENCE, raw, vobject, column == null ? name + "_id" : column, null, owned, null);
		}
		throw new ConfigurationException("Field " + mappedClass.getName() + "." + name + " of " + raw.getName() + " cannot be mapped");
	}

	/**
	 * The type argument of AbstractValidateableObject for a V-object class, followed through its
	 * superclasses (VDouble extends VNumeric<Double>).
	 */
	private static Type getValueType(Class<?> vclass)
	{
		// Maps each type variable to its binding, resolving a subclass's own variables on the way
		// up. For B extends A<Double> and A<T> extends AbstractValidateableObject<T>, it maps T of
		// A to Double, then finds T in the map and binds AbstractValidateableObject's parameter to
		// Double.
		Map<TypeVariable<?>, Type> vars = new HashMap<TypeVariable<?>, Type>();
		for(Class<?> c = vclass; c != null && c != AbstractValidateableObject.class; c = c.getSuperclass())
		{
			Type sup = c.getGenericSuperclass();
			if(sup instanceof ParameterizedType)
			{
				ParameterizedType p = (ParameterizedType) sup;
				TypeVariable<?>[] params = ((Class<?>) p.getRawType()).getTypeParameters();
				Type[] args = p.getActualTypeArguments();
				for(int i = 0; i < params.length; i++)
				{
					Type arg = args[i];
					if(vars.containsKey(arg))
					{
						arg = vars.get(arg);
					}
					vars.put(params[i], arg);
				}
			}
		}
		// The result is null when no class in the chain binds the parameter; createAttribute then
		// rejects the field.
		return vars.get(AbstractValidateableObject.class.getTypeParameters()[0]);
	}

	private static Class<?> getRawClass(Type type)
	{
		if(type instanceof Class)
		{
			return (Class<?>) type;
		}
		if(type instanceof ParameterizedType)
		{
			return (Class<?>) ((ParameterizedType) type).getRawType();
		}
		// A type variable, a wildcard or a null type gives null.
		return null;
	}

	/**
	 * The mapping of a field, for ComplexCondition.setOrderBy; null if the class has no such field.
	 */
	public Attribute getAttribute(String name)
	{
		return attributes.get(name);
	}

	Class<?> getMappedClass()
	{
		return mappedClass;
	}

	String getTable()
	{
		return table;
	}

	Attribute getPrimaryKey()
	{
		return attributes.get("id");
	}

	List<Attribute> getAttributes()
	{
		// This returns a copy in field order, subclass fields first, so callers cannot change the
		// mapping.
		return new ArrayList<Attribute>(attributes.values());
	}

	String getLinkTable(Attribute list)
	{
		// The link table uses the column name, so renaming a list's column also renames its link
		// table.
		return table + "_" + list.getColumn();
	}

	Object newInstance() throws ReflectiveOperationException
	{
		// The class needs a no-argument constructor; setAccessible lets a private one be used.
		Constructor<?> constructor = mappedClass.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}
}
