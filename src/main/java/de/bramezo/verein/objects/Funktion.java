/*
 * Validatable function entry whose name is a VString handed to the validation collector. Identity
 * comes from a GUID created per instance, which alone drives equals, hashCode and getId, while
 * sorting uses the name text.
 */
package de.bramezo.verein.objects;

import de.bramezo.util.GUID;
import de.bramezo.util.HasId;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.HasVName;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.objects.VString;

import java.util.List;

public class Funktion extends AbstractValidateableObjectContainer implements HasId<GUID>,
                                                                             HasVName, Comparable<Funktion>
{
    /**
     * Each new Funktion gets its own GUID here, and equality and hashing depend on nothing else.
     */
    private GUID id = new GUID();
    private VString name = new VString(100);

    @Override
    public List<ValidateableObject<?>> getValidateableObjectsForCollector()
    {
        // The name is appended to the list the superclass returns, so that list has to accept
        // additions.
        List<ValidateableObject<?>> list = super.getValidateableObjectsForCollector();
        list.add(name);
        return list;
    }

    public VString getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return getName().getValue() + "; " + id;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean ret = false;
        if (this == obj)
        {
            ret = true;
        }
        else if (obj instanceof Funktion)
        {
            Funktion t = (Funktion)obj;
            ret = t.id.equals(this.id);
        }
        return ret;
    }

    @Override
    public int hashCode()
    {
        return this.id.hashCode();
    }

    @Override
    public GUID getId()
    {
        return this.id;
    }

    @Override
    public int compareTo(Funktion o)
    {
        // Orders by name text, not id, so two entries with equal names compare as 0 yet are
        // unequal by equals.
        return getName().getValue().compareTo(o.getName().getValue());
    }
}
