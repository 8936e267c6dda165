/*
 * Round-trips objects through XMLSerializer, turning them into XML text and rebuilding them, then
 * compares the copy with the original. The nested classes are the inputs: Node forms a graph with
 * a shared object and a cycle, Counter receives a recorded setter call or a public field, and
 * Datasheet holds a File that serialize must reject. Every test creates its own serializer with
 * the flag true.
 */
package de.bramezo.xml.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

import de.bramezo.util.GUID;

public class XMLSerializerTest
{
	public static class Node
	{
		/**
		 * Each Node gets a GUID when constructed, and the round trip must carry over the original
		 * id rather than a new one.
		 */
		private GUID id = new GUID();
		private String name;
		private Node next;
		private List<Node> children;
	}

	public static class Counter
	{
		public String label;
		/**
		 * count is private and only setCount writes it, so the method-recording test sees 3 only
		 * if the recorded call is replayed.
		 */
		private Integer count;

		public void setCount(Integer count)
		{
			this.count = count;
		}
	}

	public static class Datasheet
	{
		/**
		 * serialize is expected to fail with IOException on an object holding this File.
		 */
		private File file = new File("datenblatt.pdf");
	}

	private static Node node(String name)
	{
		Node node = new Node();
		node.name = name;
		return node;
	}

	@Test
	public void objectGraphWithReferencesAndGuidsSurvivesRoundTrip() throws Exception
	{
		Node root = node("root");
		Node a = node("a");
		Node b = node("b");
		Node shared = node("shared");
		root.children = new ArrayList<Node>();
		root.children.add(a);
		root.children.add(b);
		a.next = shared;
		b.next = shared;
		// a and b share one next object, and shared.next leads back to root, so the graph has a
		// cycle.
		shared.next = root;

		XMLSerializer ser = new XMLSerializer(true);
		Node copy = (Node) ser.rebuild(ser.serialize(root));

		assertNotSame(root, copy);
		assertEquals(root.id, copy.id);
		assertEquals("root", copy.name);
		Node copyA = copy.children.get(0);
		Node copyB = copy.children.get(1);
		assertEquals(a.id, copyA.id);
		assertEquals("b", copyB.name);
		// one shared object stays one object, and the cycle leads back to the root
		assertSame(copyA.next, copyB.next);
		assertEquals(shared.id, copyA.next.id);
		assertSame(copy, copyA.next.next);
		// a never got a children list, so its copy must keep the field null.
		assertNull(copyA.children);
	}

	@Test(expected = IOException.class)
	public void classOutsideTheProgramIsNotRebuilt() throws Exception
	{
		// Rebuilding must refuse java.lang.Object, and the test passes only if IOException is
		// thrown.
		new XMLSerializer(true).rebuild("<XML class=\"java.lang.Object\"/>");
	}

	@Test(expected = IOException.class)
	public void fieldThatCannotBeWrittenFailsTheSerialization() throws Exception
	{
		new XMLSerializer(true).serialize(new Datasheet());
	}

	@Test
	public void mapWithNullKeyAndValueSurvivesRoundTrip() throws Exception
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("Ort", null);
		// HashMap allows one null key, so this map holds both a null value and a null key.
		map.put(null, "Wache");
		XMLSerializer ser = new XMLSerializer(true);
		assertEquals(map, ser.rebuild(ser.serialize(map)));
	}

	@Test
	public void emptyStringBufferSurvivesRoundTrip() throws Exception
	{
		XMLSerializer ser = new XMLSerializer(true);
		assertEquals("", ser.rebuild(ser.serialize(new StringBuffer())).toString());
	}

	@Test
	public void recordedMethodWithIntegerParameterIsCalled() throws Exception
	{
		XMLSerializer ser = new XMLSerializer(true);
		Element element = DocumentHelper.createElement("Counter");
		// Records one setCount call with the Integer argument 3 in the element, and rebuild
		// replays it on the given Counter.
		ser.serializeMethod(element, "setCount", new Class[] { Integer.class }, new Object[] { 3 });
		Counter counter = (Counter) ser.rebuild(new Counter(), element);
		assertEquals(Integer.valueOf(3), counter.count);
	}

	@Test
	public void publicStringFieldIsSet() throws Exception
	{
		// The child element's name matches the public field label.
		Element element = DocumentHelper.parseText("<Counter><label>Wache</label></Counter>").getRootElement();
		Counter counter = (Counter) new XMLSerializer(true).rebuild(new Counter(), element);
		assertEquals("Wache", counter.label);
	}
}
