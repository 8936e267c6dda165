package de.bramezo.remotecall;

/**
 * Turns a parameter into a form that can be sent over the stream, and back.
 */
public interface ParameterConverter
{
	Object toSerializeableObject(Object obj);

	Object fromSerializeableObject(Object obj);
}
