/*
 * Shared base of the stext converters: keeps the serializer that picks converters by type, lists
 * an object's fields and writes one field through the converter for its type.
 */
package de.bramezo.serializer.stext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractConverter implements Converter
{
    private STextSerializer serializer;

    /**
     * Must be called before serializeField or any rebuild, since converters are looked up through
     * this serializer.
     */
    @Override
    public void setSerializer(STextSerializer serializer)
    {
        this.serializer = serializer;
    }

    public STextSerializer getSerializer()
    {
        return serializer;
    }

    /**
     * Declared fields of the class first, then of each superclass in turn, static and private ones
     * included.
     */
    protected List<Field> getAllFields(Class clazz)
    {
        List<Field> list = new ArrayList<Field>();
        while (clazz != null)
        {
            for (Field field : clazz.getDeclaredFields())
            {
                list.add(field);
            }
            clazz = clazz.getSuperclass();
        }
        return list;
    }

    protected void serializeField(Object obj, Field field, STextWriter writer) throws STextException
    {
        Object value;
        try
        {
            if (!field.isAccessible()) field.setAccessible(true);
            value = field.get(obj);
        }
        catch (Exception e)
        {
            throw new STextException("Unable to read field: " + field, e);
        }
        // Chosen by the field's declared type, not the value's runtime class.
        Converter conv = getSerializer().getConverter(field.getType());
        conv.serialize(value, writer);
    }
}
