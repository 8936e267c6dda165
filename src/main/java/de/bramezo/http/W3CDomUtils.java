package de.bramezo.http;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reading of XML files into a W3C DOM.
 */
public class W3CDomUtils
{
	/**
	 * Comments are dropped, so the root element is the document's first child.
	 */
	public static Document read(URL url) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringComments(true);
		try (InputStream in = url.openStream())
		{
			return factory.newDocumentBuilder().parse(in);
		}
	}

	/**
	 * Returns null when the element has no such attribute.
	 */
	public static String getAttribute(Element element, String name)
	{
		if(!element.hasAttribute(name))
		{
			return null;
		}
		return element.getAttribute(name);
	}

	/**
	 * Returns the direct child elements with the given tag name.
	 */
	public static List<Node> getChildsByName(Node node, String name)
	{
		List<Node> result = new ArrayList<>();
		NodeList children = node.getChildNodes();
		for(int i=0; i<children.getLength(); i++)
		{
			Node child = children.item(i);
			if(child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName()))
			{
				result.add(child);
			}
		}
		return result;
	}
}
