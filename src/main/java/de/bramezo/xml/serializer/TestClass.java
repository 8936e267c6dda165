package de.bramezo.xml.serializer;

/**
 * Object serialized by the demo in XMLSerializer.main.
 */
public class TestClass
{
}
