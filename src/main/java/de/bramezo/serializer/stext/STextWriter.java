/*
 * Writes the text form one token at a time and flushes after each write. Each object begins on a
 * new line, indented by its depth in human-readable mode, followed by "refId:" and a class token.
 * Objects and classes get sequential numbers on first sight; later occurrences write only the
 * number, and a class's full name appears just once. Callers must pair objectStart with objectEnd
 * so that the depth stays right.
 */
package de.bramezo.serializer.stext;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class STextWriter
{
    private Writer writer;
    /**
     * Nesting depth; objectStart raises it and objectEnd lowers it.
     */
    private int currentIndent;
    private int classId;
    private int referenceId;
    /**
     * A HashMap uses equals and hashCode, so two distinct but equal objects share one reference
     * id.
     */
    private Map<Object, String> references = new HashMap<Object, String>();
    private Map<Class<?>, String> classnameIds = new HashMap<Class<?>, String>();
    private boolean humanReadable = true;

    public STextWriter(Writer writer)
    {
        this.writer = writer;
    }

    public void objectStart() throws STextException
    {
        try
        {
            // The root object writes no leading line break, so its tokens begin the first line,
            // which is where rebuild looks for them.
            if (currentIndent != 0)
            {
                writer.write("\r\n");
            }
            if (isHumanReadable())
            {
                // Two spaces per level; at depth 2 the object starts with "\r\n    ", and without
                // human-readable mode only the "\r\n" remains.
                for (int i = 0; i < currentIndent; i++)
                {
                    writer.write("  ");
                }
            }
            currentIndent++;
            writer.flush();
        }
        catch (IOException e)
        {
            throw new STextException(e);
        }
    }

    public void write(String string) throws STextException
    {
        try
        {
            writer.write(string);
            writer.flush();
        }
        catch (IOException e)
        {
            throw new STextException(e);
        }

    }

    public void objectEnd()
    {
        currentIndent--;
    }

    /**
     * Returns null on an object's first appearance, after assigning the next number, and returns
     * the stored id on a repeat, so callers can tell a back-reference from a new object; for
     * example, a, b, a writes "0:", "1:", "0:" and returns null, null, "0".
     */
    public String writeReferenceId(Object obj) throws STextException
    {
        String ref = references.get(obj);
        try
        {
            if (ref == null)
            {
                references.put(obj, "" + referenceId);
                writer.write((referenceId++) + ":");
            }
            else
            {
                writer.write(ref + ":");
            }
            writer.flush();
        }
        catch (IOException e)
        {
            throw new STextException(e);
        }
        return ref;

    }


    /**
     * In compact mode nothing is written, so the output carries no field names.
     */
    public void writeFieldName(String name) throws STextException
    {
        try
        {
            if (isHumanReadable())
            {
                writer.write(name + ":");
                writer.flush();
            }
        }
        catch (IOException e)
        {
            throw new STextException(e);
        }

    }

    /**
     * Writes "fullname,id:" the first time a class appears and just "id:" after that, and ":" for
     * null; readClass parses the same forms.
     */
    public void writeClassName(Object value) throws STextException
    {
        try
        {
            if (value != null)
            {
                Class<?> type = value.getClass();
                String id = classnameIds.get(type);
                if (id == null)
                {
                    // Ids follow the order of first use: 0, 1, 2 and so on.
                    id = classId++ + "";
                    writer.write(type.getName() + ",");
                    classnameIds.put(type, id);
                }
                writer.write(id + ":");
            }
            else
            {
                writer.write(":");
            }
            writer.flush();
        }
        catch (IOException e)
        {
            throw new STextException(e);
        }
    }

    public boolean isHumanReadable()
    {
        return humanReadable;
    }

    public void setHumanReadable(boolean humanReadable)
    {
        this.humanReadable = humanReadable;
    }

}
