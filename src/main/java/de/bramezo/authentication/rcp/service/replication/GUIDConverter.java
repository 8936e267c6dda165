/*
 * Writes a GUID as the text of its element and reads it back through GUID.fromString, so the text
 * must be in the form toString produced.
 */
package de.bramezo.authentication.rcp.service.replication;

import de.bramezo.util.GUID;
import de.bramezo.xml.serializer.AbstractConverter;

import java.io.IOException;

import org.dom4j.Element;

/**
 * A GUID is written as its text.
 */
public class GUIDConverter extends AbstractConverter
{
	@Override
	public Element serialize(Element parent, Object obj) throws IOException
	{
		parent.addText(obj.toString());
		return parent;
	}

	@Override
	public Object rebuild(Object parent, Element element) throws IOException
	{
		return GUID.fromString(element.getText());
	}
}
