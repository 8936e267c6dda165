/*
 * Keeps no state, so setXMLSerializer has nothing to store; rebuildField and rebuildObject already
 * test the isNull marker it writes and skip converters for such elements.
 */
package de.bramezo.xml.serializer;

import java.io.IOException;

import org.dom4j.Element;

/**
 * Marks a null value with isNull="true"; rebuilding it gives null.
 */
public class NullConverter implements Converter
{
    @Override
    public void setXMLSerializer(XMLSerializer xml)
    {
    }

    @Override
    public Element serialize(Element element, Object obj) throws IOException
    {
        element.addAttribute("isNull", "true");
        return element;
    }

    @Override
    public Object rebuild(Object parent, Element element) throws IOException
    {
        return null;
    }
}
