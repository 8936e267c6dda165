/*
 * Writes a value's toString and reads back one line with surrounding whitespace trimmed, so " a "
 * comes back as "a".
 */
package de.bramezo.serializer.stext;

public class StringConverter extends AbstractConverter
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
        return reader.readLine().trim();
    }
}
