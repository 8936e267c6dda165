/*
 * Converts MitgliedsErweiterung objects for XML replication. An object on the document's root
 * element is serialized in full. A nested one becomes either a __ref number, when the serializer
 * reports one, or its GUID in an id attribute. rebuild mirrors this: a non-empty __ref is resolved
 * by the serializer, an id is loaded by primary key, and any other element goes to the default
 * rebuild.
 */
package de.bramezo.verein.rcp.service.replication;

import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.replication.DataNotAvailableException;
import de.bramezo.util.GUID;
import de.bramezo.verein.MitgliedsErweiterung;
import de.bramezo.xml.serializer.DefaultConverter;

import java.io.IOException;

import org.dom4j.Element;

public class MitgliedsErweiterungConverter extends DefaultConverter
{
    @Override
    public Element serialize(Element parent, Object obj) throws IOException
    {
        // Checked before anything else, so an object that already has a non-negative reference
        // never gets a second full or id form.
        int ref = getXMLSerializer().getReference(obj);
        if(ref >= 0)
        {
            parent.addAttribute("__ref", "" + ref);
            return parent;
        }
        if(parent.getDocument().getRootElement() == parent)
            super.serialize(parent, obj);
        else
        {
            MitgliedsErweiterung mitgliedserweiterung = (MitgliedsErweiterung) obj;
            parent.addAttribute("id", mitgliedserweiterung.getId().toString());
        }
        return parent;
    }

    @Override
    public Object rebuild(Object parent, Element element) throws IOException
    {
        // An empty __ref string is treated like a missing one.
        if(element.attributeValue("__ref") != null && element.attributeValue("__ref").length() > 0)
            return getXMLSerializer().getObject(element.attributeValue("__ref"));
        Object object = null;
        if(element.attributeValue("id") != null)
        {
            EntityManager em = EntityManager.getDefaultEntityManager();
            try
            {
                em.startTransaction();
                // The lookup uses the base class MitgliedsErweiterung with the GUID from id. A
                // null result throws DataNotAvailableException, so the extension has to be
                // replicated before any element that points to it.
                object = em.getByPrimaryKey(MitgliedsErweiterung.class, Integer.MAX_VALUE, GUID.fromString(element.attributeValue("id")));
                em.closeTransaction();
                if(object == null)
                {
                    throw new DataNotAvailableException("BeitragsArt noch nicht repliziert");
                }
            }
            catch(PersistenceException e)
            {
                throw new IOException("Unable to rebuild MitgliedsErweiterung", e);
            }
        }
        else
            object = super.rebuild(parent, element);
        return object;
    }

}
