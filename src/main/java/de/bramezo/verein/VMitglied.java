/*
 * Validated value wrapper holding a Mitglied, passing its class to the base constructor.
 */
package de.bramezo.verein;

import de.bramezo.validation.AbstractValidateableObject;

public class VMitglied extends AbstractValidateableObject<Mitglied>
{
    private static final long serialVersionUID = -2025232734532557682L;

    public VMitglied()
    {
        super(Mitglied.class);
    }
}
