/*
 * Writes a Mitglied in full only when it sits on the document's root element, and otherwise as its
 * GUID in an id attribute. rebuild loads an element that has an id from the default EntityManager
 * and passes any other element to DefaultConverter. Unlike the other converters here it never
 * writes or reads __ref, so each nested occurrence repeats the id.
 */
package de.bramezo.verein.rcp.service.replication;

import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.replication.DataNotAvailableException;
import de.bramezo.util.GUID;
import de.bramezo.verein.Mitglied;
import de.bramezo.xml.serializer.DefaultConverter;

import java.io.IOException;

import org.dom4j.Element;

public class MitgliedConverter extends DefaultConverter
{
    @Override
    public Element serialize(Element parent, Object obj) throws IOException
    {
        // The identity check against the root element separates the top-level object being
        // replicated from references to members inside it.
        if(parent.getDocument().getRootElement() == parent)
            super.serialize(parent, obj);
        else
        {
            Mitglied mitglied = (Mitglied) obj;
            parent.addAttribute("id", mitglied.getId().toString());
        }
        return parent;
    }

    @Override
    protected void rebuildField(Object obj, Element fieldElement) throws SecurityException, NoSuchFieldException, ClassNotFoundException, IOException, IllegalArgumentException,
            IllegalAccessException
    {
        // Delegates unchanged to DefaultConverter's field rebuilding.
        super.rebuildField(obj, fieldElement);
    }

    @Override
    public Object rebuild(Object parent, Element element) throws IOException
    {
        Object object = null;
        if(element.attributeValue("id") != null)
        {
            EntityManager em = EntityManager.getDefaultEntityManager();
            try
            {
                em.startTransaction();
                // An element with an id is always treated as a reference and loaded by primary
                // key. A missing row raises DataNotAvailableException with the GUID in its
                // message, and a PersistenceException is rethrown as IOException.
                object = em.getByPrimaryKey(Mitglied.class, Integer.MAX_VALUE, GUID.fromString(element.attributeValue("id")));
                em.closeTransaction();
                if(object == null)
                {
                    throw new DataNotAvailableException("Mitglied noch nicht repliziert:" + GUID.fromString(element.attributeValue("id")));
                }
            }
            catch(PersistenceException e)
            {
                throw new IOException("Unable to rebuild Mitglied", e);
            }
        }
        else
            object = super.rebuild(parent, element);
        return object;
    }

}
