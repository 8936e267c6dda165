/*
 * Validatable status entry with a VString name and a per-instance GUID. The GUID alone drives
 * equals, hashCode and getId, and the name text drives compareTo. The name is the one value this
 * class adds to the validation collector's list.
 */
package de.bramezo.verein.objects;

import de.bramezo.util.GUID;
import de.bramezo.util.HasId;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.HasVName;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidateableObjectContainer;
import de.bramezo.validation.objects.VString;

import java.util.List;

public class Status extends AbstractValidateableObjectContainer implements HasId<GUID>, HasVName,
                                                                          Comparable<Status>
{
    /**
     * Identity of the status; StatusRule compares member statuses through equals, so it depends on
     * this value.
     */
    private GUID id = new GUID();
    private VString name = new VString(100);

    @Override
    public List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean deep)
    {
        // Only forwards to the superclass for either value of deep; Status contributes no
        // containers of its own here.
        return super.getValidateableObjectContainersForCollector(deep);
    }

    @Override
    public List<ValidateableObject<?>> getValidateableObjectsForCollector()
    {
        // Appends the name to the superclass list, which must therefore accept additions.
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
        else if (obj instanceof Status)
        {
            Status t = (Status)obj;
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
    public int compareTo(Status o)
    {
        // Name text decides the order, so equal names compare as 0 even when the GUIDs differ.
        return getName().getValue().compareTo(o.getName().getValue());
    }
}
