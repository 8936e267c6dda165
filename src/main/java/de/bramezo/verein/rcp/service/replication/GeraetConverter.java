/*
 * Adapts AbstractReferenceConverter to Geraet: the constructor registers the class, and getId
 * gives each object's GUID to the superclass.
 */
package de.bramezo.verein.rcp.service.replication;

import de.bramezo.authentication.rcp.service.replication.AbstractReferenceConverter;
import de.bramezo.util.GUID;
import de.bramezo.verein.geraet.Geraet;

public class GeraetConverter extends AbstractReferenceConverter
{

    public GeraetConverter()
    {
        super(Geraet.class);
    }

    @Override
    protected GUID getId(Object obj)
    {
        Geraet g = (Geraet) obj;
        return g.getId();
    }
}
