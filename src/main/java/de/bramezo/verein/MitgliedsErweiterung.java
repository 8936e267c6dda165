/*
 * Base for extra data attached to a member, itself a validateable container; identity rests on its
 * own GUID, and it keeps a reference back to its owning Mitglied.
 */
package de.bramezo.verein;

import de.bramezo.util.GUID;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.ExcludeFromCollectingValidateables;

public abstract class MitgliedsErweiterung extends AbstractValidateableObjectContainer
{
    private static final long serialVersionUID = 1577563012034812242L;

    private GUID id = new GUID();

    /**
     * Carries the validation package's exclusion annotation, keeping the owning member out of what
     * is collected from this extension.
     */
    @ExcludeFromCollectingValidateables
    private Mitglied mitglied;

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if (obj instanceof MitgliedsErweiterung)
        {
            MitgliedsErweiterung object = (MitgliedsErweiterung) obj;
            return object.getId().equals(getId());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return getId().hashCode();
    }

    public Mitglied getMitglied()
    {
        return mitglied;
    }

    public void setMitglied(Mitglied mitglied)
    {
        this.mitglied = mitglied;
    }

    public GUID getId()
    {
        return id;
    }

}
