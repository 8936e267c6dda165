/*
 * Adapts AbstractReferenceConverter to Lehrgang: the constructor passes the class, and getId
 * returns each course object's GUID for the superclass.
 */
package de.bramezo.verein.rcp.service.replication;

import de.bramezo.authentication.rcp.service.replication.AbstractReferenceConverter;
import de.bramezo.util.GUID;
import de.bramezo.verein.lehrgang.Lehrgang;

public class LehrgangsConverter extends AbstractReferenceConverter
{

    public LehrgangsConverter()
    {
        super(Lehrgang.class);
    }

    @Override
    protected GUID getId(Object obj)
    {
        Lehrgang lg = (Lehrgang) obj;
        return lg.getId();
    }
}
