package de.bramezo.trizia;

/**
 * An XML document read with Trizia.read.
 */
public class Document
{
	private final Element root;

	Document(org.dom4j.Document document, Plugin plugin)
	{
		root = new Element(document.getRootElement(), plugin);
	}

	public Element getDocumentElement()
	{
		return root;
	}

	/**
	 * The path is evaluated relative to the root element.
	 */
	public Element selectSingleElement(String xpath)
	{
		return root.selectSingleElement(xpath);
	}
}
