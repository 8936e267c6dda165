package de.bramezo.trizia;

/**
 * One extension element of a plugin descriptor.
 */
public class Extension
{
	private final Element xml;

	Extension(Element xml)
	{
		this.xml = xml;
	}

	public Element getXml()
	{
		return xml;
	}

	public Plugin getPlugin()
	{
		return xml.getPlugin();
	}
}
