/*
 * Validatable wrapper for a Familienstand value, passing its class to the base.
 */
package de.bramezo.verein.objects;

import de.bramezo.validation.AbstractValidateableObject;

public class VFamilienstand extends AbstractValidateableObject<Familienstand>
{
    public VFamilienstand()
    {
        super(Familienstand.class);
    }
}
