package de.bramezo.gui.renderer;

import de.bramezo.util.AbstractNamedObject;

/**
 * Shows the name, or "---" for null.
 */
public class NamedObjectRenderer<T extends AbstractNamedObject> extends AbstractMultiRenderer<T>
{
	public String toString(T object)
	{
		return object == null ? "---" : object.getName();
	}
}
