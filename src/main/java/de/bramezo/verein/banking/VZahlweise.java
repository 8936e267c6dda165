/*
 * Validateable wrapper holding a Zahlweise; the value constructor sets the given start value and
 * applies it at once.
 */
package de.bramezo.verein.banking;

import de.bramezo.validation.AbstractValidateableObject;

public class VZahlweise extends AbstractValidateableObject<Zahlweise>
{
	private static final long serialVersionUID = 8383511580006118499L;

	public VZahlweise()
	{
		super(Zahlweise.class);
	}

	public VZahlweise(Zahlweise value)
	{
		this();
		setValue(value, false);
		apply(false);
	}

}
