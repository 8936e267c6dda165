/*
 * Provides the reflection helpers that converters share for writing objects to dom4j elements and
 * reading them back. serializeField writes one field as a child element named after the field and
 * passes its content to the converter that the XMLSerializer picks for the value's class, or for
 * null. rebuildField and rebuildObject read such elements back: a class attribute, or else the
 * declared type, picks the converter, and isNull="true" yields null. getInstance creates the
 * object for an element: it resolves __ref back-references, picks a constructor, hands an
 * enclosing object to nested classes and registers __id. setXMLSerializer must run first, because
 * these helpers call into the serializer.
 */
package de.bramezo.xml.serializer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

import org.dom4j.Element;

public abstract class AbstractConverter implements Converter
{
    private XMLSerializer xmlSerializer = null;

    @Override
    public void setXMLSerializer(XMLSerializer xml)
    {
        this.xmlSerializer = xml;
    }

    public XMLSerializer getXMLSerializer()
    {
        return xmlSerializer;
    }

    /**
     * Base filter that subclasses can override to leave fields out; here it rejects only a null
     * field.
     */
    protected boolean isSerializationAllowed(Field field)
    {
        if (field != null)
        {
            return true;
        }
        return false;
    }

    /**
     * A field is written only if it is neither transient nor final, is not the this$0 field and
     * passes the one-argument check; the object and value are passed so that an override can
     * decide by them.
     */
    protected boolean isSerializationAllowed(Field field, Object obj, Object fieldValue)
    {
        boolean bool = !Modifier.isTransient(field.getModifiers());
        bool = bool && !Modifier.isFinal(field.getModifiers());
        bool = bool && !field.getName().equals("this$0");
        if (bool && isSerializationAllowed(field))
        {
            return true;
        }
        return false;
    }

    protected void serializeField(Element element, Object obj, Field field)
            throws IllegalArgumentException, IllegalAccessException,
            IOException
            {
        if (!field.isAccessible()) field.setAccessible(true);
        Object value = field.get(obj);
        // The value is read before this check so that the value-aware overload can see it.
        if (!isSerializationAllowed(field, obj, value))
        {
            return;
        }
        if (value != null)
        {
            Element child = element.addElement(field.getName());
            // Example: a field declared int holds a boxed Integer when read, so
            // class="java.lang.Integer" is written; when the types match, the attribute is left
            // out and rebuildField falls back on the declared type.
            if (!value.getClass().equals(field.getType()))
            {
                child.addAttribute("class", value.getClass().getName());
            }
            Converter ser = xmlSerializer.getConverter(value.getClass());
            ser.serialize(child, value);
        }
        else
        {
            // A null value still gets its own element, so the field shows up in the XML even when
            // empty.
            Element child = element.addElement(field.getName());
            Converter ser = getXMLSerializer().getConverter(null);
            ser.serialize(child, value);
        }
            }
    protected void rebuildField(Object obj, Element fieldElement) throws SecurityException, NoSuchFieldException, ClassNotFoundException,
    IOException, IllegalArgumentException, IllegalAccessException
    {
        // The element name must match a field of the object's class, or rebuilding stops with
        // NoSuchFieldException.
        Field field = XMLSerializer.getDeclaredField(obj.getClass(), fieldElement.getName());
        if (field == null)
        {
            throw new NoSuchFieldException("Serialized Field not found in class: " + fieldElement.getName() + "; " + obj.getClass());
        }
        if (!field.isAccessible()) field.setAccessible(true);
        // The class attribute takes precedence over the declared type, which mirrors what
        // serializeField writes.
        String sclazz = fieldElement.attributeValue("class");
        Class clazz = null;
        if (sclazz != null && !sclazz.equals(""))
        {
            clazz = xmlSerializer.loadClass(sclazz);
        }
        else
        {
            clazz = field.getType();
        }
        Object value = null;
        // With isNull set to true (in any case) no converter runs, so the field is explicitly set
        // to null.
        if (fieldElement.attributeValue("isNull") == null
                || !fieldElement.attributeValue("isNull").equalsIgnoreCase("true"))
        {
            Converter ser = xmlSerializer.getConverter(clazz);
            value = ser.rebuild(obj, fieldElement);
        }
        field.set(obj, value);
    }

    /**
     * Works like rebuildField but has no target field: with no class attribute the class stays
     * null and getConverter(null) decides, and the value is returned instead of being set.
     */
    protected Object rebuildObject(Object obj, Element element) throws SecurityException, ClassNotFoundException,
    IOException, IllegalArgumentException
    {
        String sclazz = element.attributeValue("class");
        Class clazz = null;
        if (sclazz != null && !sclazz.equals(""))
        {
            clazz = xmlSerializer.loadClass(sclazz);
        }
        Object value = null;
        if (!"true".equalsIgnoreCase(element.attributeValue("isNull")))
        {
            Converter ser = xmlSerializer.getConverter(clazz);
            value = ser.rebuild(obj, element);
        }
        return value;
    }

    protected Object getInstance(Object parent, Element element) throws SecurityException, NoSuchFieldException,
    ClassNotFoundException, IllegalArgumentException, InstantiationException, IllegalAccessException,
    InvocationTargetException, IOException
    {
        // An element carrying __ref stands for an object already rebuilt under that id; that
        // instance is returned and nothing new is created.
        if (element.attributeValue("__ref") != null && element.attributeValue("__ref").length() > 0)
        {
            return xmlSerializer.getObject(element.attributeValue("__ref"));
        }
        String sclazz = element.attributeValue("class");
        Class clazz = null;
        if (sclazz != null && !sclazz.equals(""))
        {
            clazz = xmlSerializer.loadClass(sclazz);
        }
        else
        {
            // With no class attribute the type is the declared type of the parent's field that has
            // the element's name, so parent must not be null here.
            clazz = XMLSerializer.getDeclaredField(parent.getClass(), element.getName()).getType();
        }
        // A null parameter array asks for the no-argument constructor.
        Class[] constructorParams = null;
        Constructor construct;
        try
        {
            construct = clazz.getDeclaredConstructor(constructorParams);
        }
        catch (Exception e)
        {
            // For a nested class, the retry looks for a constructor that takes the declaring
            // class. Otherwise it repeats the no-argument lookup, and the last fallback is the
            // first declared constructor.
            if (clazz.getDeclaringClass() != null)
            {
                constructorParams = new Class[1];
                constructorParams[0] = clazz.getDeclaringClass();
            }
            try
            {
                construct = clazz.getDeclaredConstructor(constructorParams);
            }
            catch (Exception e1)
            {
                Constructor[] con = clazz.getDeclaredConstructors();
                construct = con[0];
            }
        }
        if (!construct.isAccessible()) construct.setAccessible(true);
        Object[] params = null;
        // A nested class whose constructor takes parameters receives the object registered under
        // __enclosingObject, or else the parent that is being rebuilt.
        if (clazz.getDeclaringClass() != null && construct.getParameterTypes().length > 0)
        {
            params = new Object[1];
            Object o = xmlSerializer.getObject(element.attributeValue("__enclosingObject"));
            if (o == null)
            {
                o = parent;
            }
            params[0] = o;
        }
        else
        {
            // Any other constructor is called with nulls, one for each parameter; a two-argument
            // constructor, for example, gets (null, null).
            params = new Object[construct.getParameterTypes().length];
        }
        Object obj = null;
        try
        {
            obj = construct.newInstance(params);
        }
        catch (IllegalArgumentException ex)
        {
            throw new IOException("Unable to create instance: " + construct, ex);
        }
        // The object is registered before DefaultConverter.rebuild fills its fields, so a field
        // that refers back to it through __ref finds this instance.
        String id = element.attributeValue("__id");
        if (id != null && id.length() > 0)
        {
            xmlSerializer.registerObject(id, obj);
        }
        return obj;
    }

}
