package de.bramezo.xml.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import de.bramezo.util.GUID;

public class XMLSerializerTest
{
	public static class Node
	{
		private GUID id = new GUID();
		private String name;
		private Node next;
		private List<Node> children;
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
		assertNull(copyA.children);
	}
}
