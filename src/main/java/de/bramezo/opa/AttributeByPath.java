package de.bramezo.opa;

/**
 * A column selected by a native ComplexCondition: the attribute of the main class (path null) or
 * of the class reached by one of its paths.
 */
public class AttributeByPath
{
	private final String path;

	private final String attribute;

	public AttributeByPath(String path, String attribute)
	{
		this.path = path;
		this.attribute = attribute;
	}

	String getPath()
	{
		return path;
	}

	String getAttribute()
	{
		return attribute;
	}
}
