package de.bramezo.gui.renderer;

/**
 * The text that shows an object.
 */
public interface StringRenderer<T>
{
	String toString(T object);
}
