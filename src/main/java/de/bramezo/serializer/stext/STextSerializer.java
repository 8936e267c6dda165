/*
 * Converts object graphs to and from a line-based text form through converters chosen by class.
 * serialize picks the converter for the root object's class and runs it over a new STextWriter.
 * rebuild looks at the first line to find the root class name, then hands a new STextReader to
 * that class's converter. Each call makes its own writer or reader, so reference and class ids
 * start again from zero on every call. getConverter resolves a class through exact entries, then
 * superclasses, then directly declared interfaces, and it handles nulls and arrays separately.
 */
package de.bramezo.serializer.stext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.HashMap;

public class STextSerializer
{
    /**
     * Keyed by exact class; lookups go through getConverter, which also walks superclasses and
     * interfaces.
     */
    private HashMap<Class<?>, Converter> converters = new HashMap<Class<?>, Converter>();
    private boolean useDefaultConverter;

    public STextSerializer()
    {
        registerConverter(String.class, new StringConverter());
        registerConverter(int.class, new IntConverter());
        registerConverter(Integer.class, new IntConverter());
        // Every ordinary class has Object at the end of its superclass chain, so any such class
        // without a closer entry falls back to DefaultConverter.
        registerConverter(Object.class, new DefaultConverter());
        registerConverter(Array.class, new ArrayConverter());
    }

    /**
     * Demo round trip: prints the written text, rebuilds it, and prints the elapsed nanoseconds.
     */
    public static void main(String[] args) throws IOException, STextException
    {
        long start = System.nanoTime();
        STextSerializer ser = new STextSerializer();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ser.serialize(new TestClass(), new OutputStreamWriter(out));
        out.close();
        System.out.println(out.toString());
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        TestClass tc = (TestClass)ser.rebuild(new InputStreamReader(in));
        long end = System.nanoTime();
        System.out.println(end - start);
    }

    /**
     * Replaces any earlier converter for the same class.
     */
    public void registerConverter(Class<?> clazz, Converter conv)
    {
        converters.put(clazz, conv);
        conv.setSerializer(this);
    }

    public Object rebuild(Reader reader) throws STextException
    {
        Object object = null;
        BufferedReader breader = new BufferedReader(reader);
        STextReader streader = new STextReader(breader);
        try
        {
            // Peeks at the first line and rewinds, so the converter still reads from the start; a
            // first line longer than 256 characters makes reset throw, and that is wrapped below.
            breader.mark(256);
            String classname = breader.readLine();
            breader.reset();
            // For a root token such as "0:de.bramezo.Foo,0:" this yields "de.bramezo.Foo"; a line
            // with no comma, or empty input, throws and is wrapped.
            int colonIndex = classname.indexOf(':');
            int commaIndex = classname.indexOf(',');
            classname = classname.substring(colonIndex + 1, commaIndex);
            Class type = STextReader.loadClass(classname);
            Converter conv = getConverter(type);
            // The root has no parent.
            object = conv.rebuild(null, streader);
        }
        catch (Exception e)
        {
            throw new STextException(e);
        }
        return object;
    }

    /**
     * obj must not be null, since getClass is called on it.
     */
    public void serialize(Object obj, Writer writer) throws STextException
    {
        STextWriter stwriter = new STextWriter(writer);
        Converter conv = getConverter(obj.getClass());
        conv.serialize(obj, stwriter);
        try
        {
            // Pushes buffered text to the underlying stream; main reads the byte array straight
            // after this call.
            writer.flush();
        }
        catch (IOException e)
        {
            throw new STextException(e);
        }
    }

    /**
     * For example, ArrayList has no entry of its own, nor does AbstractList or AbstractCollection,
     * so the walk reaches Object; long.class has neither a superclass nor interfaces, so it
     * reaches the exception.
     */
    public Converter getConverter(Class clazz)
    {
        Converter ser = null;
        if (clazz == null)
        {
            // null is written by the DefaultConverter, as an object without class and fields
            ser = converters.get(Object.class);
        }
        // With a null class, ser is already set, so isArray is never evaluated.
        if (ser == null && clazz.isArray())
        {
            // Built fresh on each call and not passed through registerConverter; it reaches this
            // serializer through its enclosing instance.
            ser = new ArrayConverter();
        }
        Class<?> clz = clazz;
        while (ser == null && clz != null)
        {
            ser = converters.get(clz);
            clz = clz.getSuperclass();
        }
        if (ser == null)
        {
            clz = clazz;
            while (ser == null && clz != null)
            {
                // Only directly declared interfaces are checked, in getInterfaces order, and the
                // first match wins.
                for (Class<?> cl : clz.getInterfaces())
                {
                    ser = converters.get(cl);
                    if (ser != null)
                    {
                        break;
                    }
                }
                clz = clz.getSuperclass();
            }
        }
        if (ser == null)
        {
            throw new RuntimeException("No converter for class: " + clazz);
        }
        return ser;
    }

    /**
     * Writes an array as an object whose children are its elements, each sent through the
     * converter for its own runtime class.
     */
    class ArrayConverter extends AbstractConverter
    {
        @Override
        public void serialize(Object obj, STextWriter writer) throws STextException
        {
            writer.objectStart();
            Object value;
            Converter ser;

            writer.writeReferenceId(obj);
            writer.writeClassName(obj);
            for (int i = 0; i < Array.getLength(obj); i++)
            {
                // Array.get boxes primitive elements, so an int[] element goes through the Integer
                // converter.
                if (Array.get(obj, i) != null)
                {
                    value = Array.get(obj, i);
                    ser = STextSerializer.this.getConverter(value.getClass());
                    ser.serialize(value, writer);
                }
                else
                {
                    ser = STextSerializer.this.getConverter(null);
                    ser.serialize(null, writer);
                }
            }
        }

        @Override
        public Object rebuild(Object parent, STextReader reader) throws STextException
        {
            return null;
        }

    }

}
