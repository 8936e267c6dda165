/*
 * Validatable wrapper for a Status value, passing its class to the base.
 */
package de.bramezo.verein.objects;

import de.bramezo.validation.AbstractValidateableObject;

public class VStatus extends AbstractValidateableObject<Status>
{
    public VStatus()
    {
        super(Status.class);
    }
}
