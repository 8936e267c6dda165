package de.bramezo.trizia;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of a plugin descriptor or of a document read with Trizia.read; it knows the plugin
 * that declared it.
 */
public class Element
{
	private final org.dom4j.Element element;
	private final Plugin plugin;

	Element(org.dom4j.Element element, Plugin plugin)
	{
		this.element = element;
		this.plugin = plugin;
	}

	Plugin getPlugin()
	{
		return plugin;
	}

	/**
	 * Returns null if the attribute is absent.
	 */
	public String getAttribute(String name)
	{
		return element.attributeValue(name);
	}

	public boolean hasAttribute(String name)
	{
		return element.attribute(name) != null;
	}

	public List<Element> getChildren()
	{
		return wrap(element.elements());
	}

	public List<Element> getChildsByName(String name)
	{
		return wrap(element.elements(name));
	}

	public List<Element> selectElements(String xpath)
	{
		List<org.dom4j.Element> list = new ArrayList<org.dom4j.Element>();
		for(org.dom4j.Node node : element.selectNodes(xpath))
		{
			if(node instanceof org.dom4j.Element)
				list.add((org.dom4j.Element) node);
		}
		return wrap(list);
	}

	/**
	 * Returns null if no element matches.
	 */
	public Element selectSingleElement(String xpath)
	{
		List<Element> list = selectElements(xpath);
		return list.isEmpty() ? null : list.get(0);
	}

	private List<Element> wrap(List<org.dom4j.Element> elements)
	{
		List<Element> list = new ArrayList<Element>();
		for(org.dom4j.Element el : elements)
			list.add(new Element(el, plugin));
		return list;
	}
}
