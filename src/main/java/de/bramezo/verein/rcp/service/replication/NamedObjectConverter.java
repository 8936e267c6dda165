/*
 * Writes an AbstractNamedObject as only its id, and rebuilds one from the id and class attributes
 * through AbstractNamedObject.getById.
 */
package de.bramezo.verein.rcp.service.replication;

import de.bramezo.util.AbstractNamedObject;
import de.bramezo.xml.serializer.AbstractConverter;

import java.io.IOException;

import org.dom4j.Element;

public class NamedObjectConverter extends AbstractConverter
{
    @Override
    public Element serialize(Element parent, Object obj) throws IOException
    {
        AbstractNamedObject vobj = (AbstractNamedObject) obj;
        parent.addAttribute("id", "" + vobj.getId());
        return parent;
    }

    @Override
    public Object rebuild(Object parent, Element element) throws IOException
    {
        try
        {
            int id = Integer.parseInt(element.attributeValue("id"));
            String clazz = element.attributeValue("class");
            // Loads the class without running its static initializers and rejects anything that is
            // not an AbstractNamedObject before the lookup. For example, id "7" becomes the int 7
            // looked up in that class.
            Class clz = Class.forName(clazz, false, NamedObjectConverter.class.getClassLoader());
            if(!AbstractNamedObject.class.isAssignableFrom(clz))
            {
                throw new IOException("Not a named object class: " + clazz);
            }
            return AbstractNamedObject.getById(clz, id);
        }
        catch(Exception ex)
        {
            throw new IOException("Unable to rebuild NamedObject", ex);
        }
    }
}
