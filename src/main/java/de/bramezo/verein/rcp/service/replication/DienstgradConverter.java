/*
 * Adapts AbstractReferenceConverter to Dienstgrad: the constructor passes the class, and getId
 * hands each instance's GUID to the superclass.
 */
package de.bramezo.verein.rcp.service.replication;

import de.bramezo.authentication.rcp.service.replication.AbstractReferenceConverter;
import de.bramezo.util.GUID;
import de.bramezo.verein.dienstgrad.Dienstgrad;

public class DienstgradConverter extends AbstractReferenceConverter
{

    public DienstgradConverter()
    {
        super(Dienstgrad.class);
    }

    @Override
    protected GUID getId(Object obj)
    {
        Dienstgrad dg = (Dienstgrad) obj;
        return dg.getId();
    }
}
