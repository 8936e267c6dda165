/*
 * Converts one object to and from a dom4j element; the serializer is handed in before use.
 */
package de.bramezo.xml.serializer;

import java.io.IOException;

import org.dom4j.Element;

public interface Converter
{
    public void setXMLSerializer(XMLSerializer xml);

    public Element serialize(Element element, Object obj) throws IOException;

    public Object rebuild(Object parent, Element element) throws IOException;
}
