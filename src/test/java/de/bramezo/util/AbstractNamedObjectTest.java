/*
 * Checks the registry of named constants on a small subclass. It finds them by id, by name and as
 * a full list, even when the class was loaded without running its static initializer. A constant
 * read back from Java serialization is the very same instance.
 */
package de.bramezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class AbstractNamedObjectTest
{
	public static class Farbe extends AbstractNamedObject
	{
		public static final Farbe ROT = new Farbe(1, "ROT");
		public static final Farbe GRUEN = new Farbe(2, "GRUEN");

		private Farbe(int id, String name)
		{
			super(id, name);
		}

		@Override
		protected String getString(String key)
		{
			return key;
		}
	}

	@Test
	public void findsConstantsOfAClassNotYetInitializedAndResolvesDeserializedValues() throws Exception
	{
		// As NamedObjectConverter does: the class is loaded without running its initializer.
		Class<?> clazz = Class.forName(Farbe.class.getName(), false, getClass().getClassLoader());
		// getById finds GRUEN although forName with false ran no static initializer, so the lookup
		// itself must cause the class to initialize before it searches.
		AbstractNamedObject gruen = AbstractNamedObject.getById(clazz, 2);
		assertSame(Farbe.GRUEN, gruen);
		assertNull(AbstractNamedObject.getById(clazz, 3));
		assertSame(Farbe.ROT, AbstractNamedObject.getByName(Farbe.class, "rot"));
		assertEquals(2, AbstractNamedObject.getAll(Farbe.class).size());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(Farbe.GRUEN);
		out.close();
		// Reading the serialized GRUEN back yields the constant itself, not a copy, so comparing
		// constants with == still works after a round trip.
		Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertSame(Farbe.GRUEN, copy);
	}
}
