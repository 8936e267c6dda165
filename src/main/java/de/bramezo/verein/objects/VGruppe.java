/*
 * Validatable wrapper for a Gruppe value, passing its class to the base.
 */
package de.bramezo.verein.objects;

import de.bramezo.validation.AbstractValidateableObject;

public class VGruppe extends AbstractValidateableObject<Gruppe>
{
    public VGruppe()
    {
        super(Gruppe.class);
    }
}
