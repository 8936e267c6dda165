package de.bramezo.serializer.stext;

/**
 * Object serialized by the demo in STextSerializer.main.
 */
public class TestClass
{
}
