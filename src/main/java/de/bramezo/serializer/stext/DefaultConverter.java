/*
 * Writes an object as reference id, class name and then every field in getAllFields order, and
 * rebuilds in that same order, so both sides must see the same field list.
 */
package de.bramezo.serializer.stext;

import java.lang.reflect.Field;
import java.util.List;

public class DefaultConverter extends AbstractConverter
{

    @Override
    public void serialize(Object obj, STextWriter writer)
            throws STextException
    {
        writer.objectStart();
        // When this yields an id, only the reference is written and the fields are skipped; fields
        // follow only for a new, non-null object.
        String refId = writer.writeReferenceId(obj);
        writer.writeClassName(obj);
        if (refId == null && obj != null)
        {
            List<Field> fields = getAllFields(obj.getClass());
            for (int i = 0; i < fields.size(); i++)
            {
                Field field = fields.get(i);
                // The enclosing instance of an inner class is read but never written, and rebuild
                // skips it too so the fields stay aligned.
                if (field.getName().equals("this$0"))
                {
                    field.setAccessible(true);
                    try
                    {
                        field.get(obj);
                    }
                    catch (IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IllegalAccessException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    serializeField(obj, field, writer);
                }
            }
        }
        writer.objectEnd();
    }

    @Override
    public Object rebuild(Object parent, STextReader reader) throws STextException
    {
        String refId = reader.readReferenceId();
        Class clazz = reader.readClass();
        reader.readLine();
        // a back-reference or null was written without fields
        Object object = reader.getReference(refId);
        if (object != null || clazz == null)
        {
            return object;
        }
        object = reader.getInstance(parent, refId, clazz);
        List<Field> fields = getAllFields(clazz);
        for (int i = 0; i < fields.size(); i++)
        {
            Field field = fields.get(i);
            // the writer skips the enclosing instance
            if (field.getName().equals("this$0"))
            {
                continue;
            }
            if (!field.isAccessible()) field.setAccessible(true);
            // Same lookup by declared type as serializeField, which keeps each field's converter
            // equal on both sides.
            Converter conv = getSerializer().getConverter(field.getType());
            // The object being rebuilt is passed on as the parent of its field's value.
            Object value = conv.rebuild(object, reader);
            try
            {
                field.set(object, value);
            }
            catch (Exception ex)
            {
                throw new STextException("Error while rebuilding serialized object: " + field, ex);
            }

        }
        return object;
    }



}
