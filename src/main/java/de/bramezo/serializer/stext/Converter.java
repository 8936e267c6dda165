/*
 * Writes one value to an STextWriter and reads it back from an STextReader.
 */
package de.bramezo.serializer.stext;

public interface Converter
{
    public void setSerializer(STextSerializer serializer);

    public void serialize(Object obj, STextWriter writer) throws STextException;

    public Object rebuild(Object parent, STextReader reader) throws STextException;
}
