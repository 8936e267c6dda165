/*
 * Writes an Integer as its decimal text and rebuilds it by parsing one trimmed line; serialize
 * needs a non-null value.
 */
package de.bramezo.serializer.stext;

public class IntConverter extends AbstractConverter
{
    @Override
    public void serialize(Object obj, STextWriter writer) throws STextException
    {
        writer.objectStart();
        writer.write(obj.toString());
        writer.objectEnd();
    }

    @Override
    public Object rebuild(Object parent, STextReader reader) throws STextException
    {
        return Integer.valueOf(reader.readLine().trim());
    }
}
