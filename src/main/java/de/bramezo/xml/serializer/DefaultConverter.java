/*
 * Converts any object by walking its fields through reflection. serialize writes a __ref for an
 * object it has already written; otherwise it registers the object and writes each field through
 * serializeField. rebuild creates the instance with getInstance and then sets each child element
 * into the field of the same name.
 */
package de.bramezo.xml.serializer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.dom4j.Element;

public class DefaultConverter extends AbstractConverter
{
    @Override
    public Element serialize(Element element, Object obj) throws IOException
    {
        try
        {
            // A negative reference means the object has not been written yet. An object reached
            // twice is written in full the first time and as a __ref the second time.
            int ref = getXMLSerializer().getReference(obj);
            if (ref >= 0)
            {
                element.addAttribute("__ref", ref + "");
            }
            else
            {
                // Registering the object before its fields are written makes a cycle that leads
                // back to obj end in a __ref instead of endless recursion.
                getXMLSerializer().registerObject(obj, element);
                List fields = XMLSerializer.getAllFields(obj.getClass());
                Field field;
                for (int i = 0; i < fields.size(); i++)
                {
                    field = (Field) fields.get(i);
                    // The reference of the enclosing object is stored as __enclosingObject for
                    // getInstance. serializeField is still called on this field, but
                    // isSerializationAllowed rejects it, so no child element is written for it.
                    if (field.getName().equals("this$0"))
                    {
                        field.setAccessible(true);
                        Object enclosingObject = field.get(obj);
                        ref = getXMLSerializer().getReference(enclosingObject);
                        element.addAttribute("__enclosingObject", "" + ref);
                    }
                    serializeField(element, obj, field);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, reflection errors included, is passed on as an IOException that keeps
            // the original exception as its cause.
            throw new IOException("Error while serializing object: " + obj.getClass().getName(), e);
        }
        return element;
    }

    @Override
    public Object rebuild(Object parent, Element element) throws IOException
    {
        Object obj = null;
        try
        {
            obj = getInstance(parent, element);
            // Each child element names one field, and the fields are rebuilt in the order of the
            // children.
            List fieldElements = element.elements();
            for (int i = 0; i < fieldElements.size(); i++)
            {
                Element fieldElement = (Element) fieldElements.get(i);
                rebuildField(obj, fieldElement);
            }
        }
        catch (SecurityException e)
        {
            // Each checked reflection failure is turned into an IOException whose message carries
            // the parent and the element's XML.
            throw new IOException("Error while rebuilding serialized object: parent: " + parent + "; xml: " + element.asXML());
        }
        catch (NoSuchFieldException e)
        {
            throw new IOException("Error while rebuilding serialized object: parent: " + parent + "; xml: " + element.asXML());
        }
        catch (ClassNotFoundException e)
        {
            throw new IOException("Error while rebuilding serialized object: parent: " + parent + "; xml: " + element.asXML());
        }
        catch (InstantiationException e)
        {
            throw new IOException("Error while rebuilding serialized object: parent: " + parent + "; xml: " + element.asXML());
        }
        catch (IllegalAccessException e)
        {
            throw new IOException("Error while rebuilding serialized object: parent: " + parent + "; xml: " + element.asXML());
        }
        catch (InvocationTargetException e)
        {
            throw new IOException("Error while rebuilding serialized object: parent: " + parent + "; xml: " + element.asXML());
        }
        return obj;
    }
}
