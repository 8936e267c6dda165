package de.bramezo.authentication.rcp.service.replication;

import de.bramezo.validation.AbstractValidateableObject;
import de.bramezo.xml.serializer.AbstractConverter;
import de.bramezo.xml.serializer.XMLSerializer;

import java.io.IOException;
import java.lang.reflect.Field;

import org.dom4j.Element;

/**
 * A validateable object is written as its value only, in a "value" element through the converter
 * of the value's class. On rebuild the value goes into the object the rebuilt parent already holds
 * in that field, which keeps its length, plausibilities and listeners, and is applied, so the
 * object counts as unchanged.
 */
public class ValidateableObjectConverter extends AbstractConverter
{
	@Override
	public Element serialize(Element parent, Object obj) throws IOException
	{
		Object value = ((AbstractValidateableObject<?>) obj).getValue();
		if(value != null)
		{
			Element child = parent.addElement("value");
			child.addAttribute("class", value.getClass().getName());
			getXMLSerializer().getConverter(value.getClass()).serialize(child, value);
		}
		return parent;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Object rebuild(Object parent, Element element) throws IOException
	{
		try
		{
			AbstractValidateableObject vobj = null;
			Field field = parent == null ? null : XMLSerializer.getDeclaredField(parent.getClass(), element.getName());
			if(field != null)
			{
				field.setAccessible(true);
				vobj = (AbstractValidateableObject) field.get(parent);
			}
			if(vobj == null)
			{
				vobj = (AbstractValidateableObject) getInstance(parent, element);
			}
			Object value = null;
			Element child = element.element("value");
			if(child != null)
			{
				value = getXMLSerializer().getConverter(getXMLSerializer().loadClass(child.attributeValue("class"))).rebuild(vobj, child);
			}
			vobj.setValue(value, false);
			vobj.apply(false);
			return vobj;
		}
		catch(IOException ex)
		{
			throw ex;
		}
		catch(Exception ex)
		{
			throw new IOException("Unable to rebuild " + element.getName(), ex);
		}
	}
}
