/*
 * Ties the inherited reference conversion to Inventur: the constructor hands the class to the
 * base, and getId reads each object's GUID.
 */
package de.bramezo.verein.rcp.service.replication;

import de.bramezo.authentication.rcp.service.replication.AbstractReferenceConverter;
import de.bramezo.util.GUID;
import de.bramezo.verein.inventur.Inventur;

/**
 * Supplies the GUID that AbstractReferenceConverter uses to reference an Inventur.
 */
public class InventurConverter extends AbstractReferenceConverter
{

    public InventurConverter()
    {
        super(Inventur.class);
    }

    @Override
    protected GUID getId(Object obj)
    {
        // The cast throws ClassCastException for any object that is not an Inventur.
        Inventur inventur = (Inventur) obj;
        return inventur.getId();
    }
}
