/*
 * Validatable wrapper for a Funktion value, passing its class to the base.
 */
package de.bramezo.verein.objects;

import de.bramezo.validation.AbstractValidateableObject;

public class VFunktion extends AbstractValidateableObject<Funktion>
{
    public VFunktion()
    {
        super(Funktion.class);
    }
}
