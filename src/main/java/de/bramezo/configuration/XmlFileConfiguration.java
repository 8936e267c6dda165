/*
 * Read-only configuration over an XML document parsed with dom4j when constructed. A dotted key
 * maps to an element path under the root element CONFIG, and the element's trimmed text is the
 * value. getAllKeys walks the tree depth-first and rebuilds dotted keys from element names;
 * setStringInternal rejects writes.
 */
package de.bramezo.configuration;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XmlFileConfiguration extends AbstractConfiguration
{
	private URL url;
	private Document document;

	public XmlFileConfiguration(URL url)
	{
		this.url = url;
		try
		{
			InputStream openStream = url.openStream();
			InputStreamReader reader = new InputStreamReader(openStream, "UTF-8");
			SAXReader saxReader = new SAXReader();
			// no external entities or DTDs are resolved
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = saxReader.read(reader);
			openStream.close();
		}
		catch (IOException e)
		{
			// Read, parse and parser-setup failures all surface as ConfigurationException.
			throw new ConfigurationException();
		}
		catch (DocumentException e)
		{
			throw new ConfigurationException();
		}
		catch (SAXException e)
		{
			throw new ConfigurationException();
		}
	}

	@Override
	public void setStringInternal(String key, String value)
	{
		throw new UnsupportedOperationException("Setting on XML Configuration is currently not supported.");
	}

	private Element createElement(String key)
	{
		return null;
	}

	private void save()
	{
		try
		{
			// The serialized document replaces the file at the URL's path.
			String path = url.toURI().getPath();
			OutputStream fos = new FileOutputStream(path);
			fos.write(document.asXML().getBytes());
			fos.close();
		}
		catch (Exception e)
		{
			throw new ConfigurationException("Could not save FileConfiguration");
		}
	}

	public Element getElement(String key)
	{
		// "db.url" becomes "/CONFIG/db/url"; if the root is not named CONFIG, nothing matches and
		// null is returned.
		key = key.replaceAll("\\.", "/");
		String xpath = "/CONFIG/" + key;
		return (Element) document.selectSingleNode(xpath);
	}

	public String getStringInternal(String key)
	{
		String rc = null;
		Element element = getElement(key);
		if(element != null)
		{
			// An element present but empty gives "" rather than null, so getString returns ""
			// instead of the default.
			rc = element.getTextTrim();
		}
		return rc;
	}

	@Override
	public List<String> getAllKeys()
	{
		List<String> rc = new ArrayList<String>();
		Element rootElement = document.getRootElement();
		Stack<Element> stack = new Stack<Element>();
		// The root's children start the walk, so the root is never a key; elements with empty
		// trimmed text only contribute their children.
		stack.addAll(rootElement.elements());
		while(!stack.isEmpty())
		{
			Element element = stack.pop();
			if(element.getTextTrim().length() > 0)
			{
				String key = getKeyFromElement(element);
				rc.add(key);
			}
			stack.addAll(element.elements());
		}

		return rc;
	}

	private String getKeyFromElement(Element element)
	{
		// Ancestor names are prepended until the parent is the root. For <CONFIG><db><url>, url
		// gets "db.url", matching getElement's mapping.
		StringBuilder rc = new StringBuilder(element.getName());
		Element parent = element.getParent();
		while(parent.getParent() != null)
		{
			rc.insert(0, ".");
			rc.insert(0, parent.getName());
			parent = parent.getParent();
		}
		return rc.toString();
	}
}
