/*
 * Round-trip tests for STextSerializer: write serializes an object graph into a string through a
 * StringWriter, and read rebuilds it from a StringReader, each with a new serializer. The tests
 * check that a shared reference stays one object, that an inner-class instance comes back, the
 * exact text of an array with a null element, and that cut-off input or a class outside the
 * program raises STextException.
 */
package de.bramezo.serializer.stext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class STextSerializerTest
{
	public static class Item
	{
		private String name;
	}

	public static class Pair
	{
		private Item first;
		private Item second;
	}

	/**
	 * Not static, so each instance also carries a reference to the enclosing test object, which
	 * the round trip has to cope with.
	 */
	public class Inner
	{
		private String name;
	}

	private static Item item(String name)
	{
		Item item = new Item();
		item.name = name;
		return item;
	}

	private static String write(Object obj) throws STextException
	{
		StringWriter out = new StringWriter();
		new STextSerializer().serialize(obj, out);
		return out.toString();
	}

	private static Object read(String text) throws STextException
	{
		return new STextSerializer().rebuild(new StringReader(text));
	}

	@Test
	public void objectReferencedTwiceStaysOneObject() throws Exception
	{
		Pair pair = new Pair();
		pair.first = item("Schlauch");
		// Both fields point at the same Item, so the rebuilt graph must hold one object rather
		// than two equal copies.
		pair.second = pair.first;
		Pair copy = (Pair) read(write(pair));
		assertSame(copy.first, copy.second);
		assertEquals("Schlauch", copy.first.name);
	}

	@Test
	public void innerClassInstanceSurvivesRoundTrip() throws Exception
	{
		Inner inner = new Inner();
		inner.name = "Wache";
		assertEquals("Wache", ((Inner) read(write(inner))).name);
	}

	@Test
	public void arrayWithNullElementIsWritten() throws Exception
	{
		assertEquals("0:[L" + Item.class.getName() + ";,0:\r\n  1::", write(new Item[] { null }));
	}

	/**
	 * The timeout makes a rebuild that blocks on the cut text fail instead of hanging the run.
	 */
	@Test(expected = STextException.class, timeout = 10000)
	public void truncatedInputFails() throws Exception
	{
		Pair pair = new Pair();
		pair.first = item("Schlauch");
		pair.second = item("Leiter");
		String text = write(pair);
		// Keeps only the text up to and including the first newline, so the rebuild sees an
		// incomplete graph.
		read(text.substring(0, text.indexOf('\n') + 1));
	}

	@Test(expected = STextException.class)
	public void classOutsideTheProgramIsNotRebuilt() throws Exception
	{
		read("0:java.lang.Object,0:");
	}
}
