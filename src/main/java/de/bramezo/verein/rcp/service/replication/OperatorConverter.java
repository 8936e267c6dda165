/*
 * Writes an Operator nested in a document as its name() in an id attribute, or as __ref when the
 * serializer reports a reference, and uses the full default form only on the root element. rebuild
 * follows __ref, then turns an id back into an Operator through valueOf, and otherwise rebuilds by
 * default.
 */
package de.bramezo.verein.rcp.service.replication;

import de.bramezo.opa.Operator;
import de.bramezo.xml.serializer.DefaultConverter;

import java.io.IOException;

import org.dom4j.Element;

public class OperatorConverter extends DefaultConverter
{
    @Override
    public Element serialize(Element parent, Object obj) throws IOException
    {

        int ref = getXMLSerializer().getReference(obj);
        if(ref >= 0)
        {
            parent.addAttribute("__ref", "" + ref);
            return parent;
        }
        if(parent.getDocument().getRootElement() == parent)
        {
            super.serialize(parent, obj);
        }
        else
        {
            Operator operator = (Operator) obj;
            parent.addAttribute("id", operator.name());
        }
        return parent;
    }

    @Override
    public Object rebuild(Object parent, Element element) throws IOException
    {
        if(element.attributeValue("__ref") != null && element.attributeValue("__ref").length() > 0)
            return getXMLSerializer().getObject(element.attributeValue("__ref"));
        Object object = null;
        if(element.attributeValue("id") != null)
        {
            // The id text must be exactly what name() produced during serialization, since no
            // other mapping is applied.
            object = Operator.valueOf(element.attributeValue("id"));
        }
        else
            object = super.rebuild(parent, element);
        return object;
    }

}
