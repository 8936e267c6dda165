/*
 * Reads the text form written by STextWriter from a BufferedReader, one token at a time, and
 * restores object identity and class references. Reference ids and class tokens end at a ':' and
 * are read character by character. Field names and other values are read as whole lines. Two maps
 * last for the life of one instance: objects by reference id, which getInstance fills so that a
 * repeated id yields the same object, and classes by short id, which readClass fills when a token
 * carries a full class name. So a short class id can only be resolved after the token that defined
 * it has been read.
 */
package de.bramezo.serializer.stext;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class STextReader
{
    private BufferedReader reader;
    private Map<String, Object> references = new HashMap<String, Object>();
    /**
     * Short class id to class, as defined by an earlier "fullname,id" token.
     */
    private Map<String, Class<?>> classnameMap = new HashMap<String, Class<?>>();

    public STextReader(BufferedReader reader)
    {
        this.reader = reader;
    }

    /**
     * Reads up to the next ':' and drops it, then trims, so the line break and indentation that
     * STextWriter.objectStart writes before an id are discarded; for example "\r\n  3:" gives "3".
     */
    public String readReferenceId() throws STextException
    {
        StringBuilder refId = new StringBuilder();
        try
        {
            for (int c = reader.read(); c != ':'; c = reader.read())
            {
                // Without this check, read() returning -1 never equals ':', and the loop would
                // append forever.
                if (c < 0) throw new EOFException("Input ends before ':'");
                refId.append((char)c);
            }
        }
        catch (IOException e)
        {
            throw new STextException(e);
        }
        return refId.toString().trim();
    }

    /**
     * Returns the rest of the current line untrimmed, or null at end of input.
     */
    public String readFieldName() throws STextException
    {
        String field = null;
        try
        {
            field = reader.readLine();
        }
        catch (IOException e)
        {
            throw new STextException(e);
        }
        return field;
    }

    /**
     * Returns the object already registered under refId, if there is one; otherwise it constructs
     * a new one reflectively and registers it.
     */
    protected Object getInstance(Object parent, String refId, Class<?> clazz) throws STextException
    {
        Object object = references.get(refId);
        if (object != null)
        {
            return object;
        }
        // A null parameter array asks for the no-argument constructor.
        Class[] constructorParams = null;
        Constructor<?> construct;
        try
        {
            construct = clazz.getDeclaredConstructor(constructorParams);
        }
        catch (Exception e)
        {
            // For a nested class, retries with a single parameter of the declaring class type,
            // which is the shape of an inner class's constructor; for any other class the retry
            // repeats the no-argument lookup.
            if (clazz.getDeclaringClass() != null)
            {
                constructorParams = new Class[1];
                constructorParams[0] = clazz.getDeclaringClass();
            }
            try
            {
                construct = clazz.getDeclaredConstructor(constructorParams);
            }
            catch (Exception e1)
            {
                Constructor[] con = clazz.getDeclaredConstructors();
                // Last resort: the first declared constructor, whatever its parameters.
                construct = con[0];
            }
        }
        // Lets private constructors be used.
        if (!construct.isAccessible()) construct.setAccessible(true);
        Object[] params = null;
        // Every argument is passed as null; for a primitive parameter, newInstance throws
        // IllegalArgumentException, which is reported below.
        params = new Object[construct.getParameterTypes().length];
        try
        {
            object = construct.newInstance(params);
        }
        catch (Exception ex)
        {
            throw new STextException("Unable to create instance: " + construct, ex);
        }
        // Registered before any fields are filled, so later tokens with the same id resolve to
        // this instance.
        references.put(refId, object);
        return object;
    }

    /**
     * The object read under refId, or null if none is.
     */
    protected Object getReference(String refId)
    {
        return references.get(refId);
    }

    /**
     * Loads a class named in the input. Only the program's own classes are allowed, the only ones
     * whose fields the writer can read, so the input can't have any other class created.
     */
    protected static Class<?> loadClass(String name) throws ClassNotFoundException
    {
        if (!name.startsWith("de.bramezo."))
        {
            throw new ClassNotFoundException("Class not allowed in input: " + name);
        }
        return Class.forName(name);
    }

    /**
     * Searches the class and then each superclass in turn, so a subclass field hides a superclass
     * field with the same name; returns null when no class in the chain declares it.
     */
    public static Field getDeclaredField(Class clazz, String name) throws SecurityException, NoSuchFieldException
    {
        Field field = null;
        while (clazz != null && field == null)
        {
            try
            {
                field = clazz.getDeclaredField(name);
            }
            catch (Exception ex)
            {
            }
            if (field == null)
            {
                clazz = clazz.getSuperclass();
            }
        }
        return field;
    }

    /**
     * A token such as "de.bramezo.Foo,0" loads the class and records short id "0"; a later token
     * "0" returns the same class, and an unknown id returns null.
     */
    public Class<?> readClass() throws STextException
    {
        Class clazz = null;
        StringBuilder type = new StringBuilder();
        try
        {
            for (int c = reader.read(); c != ':'; c = reader.read())
            {
                if (c < 0) throw new EOFException("Input ends before ':'");
                type.append((char) c);
            }
            String stype = type.toString();
            int index = stype.indexOf(',');
            // A comma at position 0 does not count, so such a token is looked up as a short id.
            if (index > 0)
            {
                clazz = loadClass(stype.substring(0, index));
                classnameMap.put(stype.substring(index + 1), clazz);
            }
            else
            {
                clazz = classnameMap.get(stype);
            }
        }
        catch (Exception e)
        {
            throw new STextException(e);
        }
        return clazz;
    }

    public String readLine() throws STextException
    {
        String line = null;
        try
        {
            line = reader.readLine();
        }
        catch (Exception e)
        {
            throw new STextException(e);
        }
        return line;
    }

}
