/*
 * Validatable wrapper for a Geschlecht value, passing its class to the base.
 */
package de.bramezo.verein.objects;

import de.bramezo.validation.AbstractValidateableObject;

public class VGeschlecht extends AbstractValidateableObject<Geschlecht>
{
    public VGeschlecht()
    {
        super(Geschlecht.class);
    }
}
