package de.bramezo.trizia;

import java.util.ArrayList;
import java.util.List;

/**
 * The extensions of all plugins for one point, in the order the plugins were found.
 */
public class ExtensionPoint
{
	private final List<Extension> extensions = new ArrayList<Extension>();

	void addExtension(Extension extension)
	{
		extensions.add(extension);
	}

	public List<Extension> getExtensions()
	{
		return extensions;
	}
}
