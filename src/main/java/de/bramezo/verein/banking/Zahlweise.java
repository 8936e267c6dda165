/*
 * Defines the payment methods BAR (id 1) and LASTSCHRIFT (id 2) as named constants; both
 * constructors are private, so outside code cannot create further instances. getAll lists them
 * through the named-object base class, and getString resolves display texts.
 */
package de.bramezo.verein.banking;

import de.bramezo.util.AbstractNamedObject;
import de.bramezo.util.Localizer;

import java.util.List;

public class Zahlweise extends AbstractNamedObject
{
	private static final long serialVersionUID = 3378206508804646485L;

	public static final Zahlweise BAR = new Zahlweise(1, "BAR");

	public static final Zahlweise LASTSCHRIFT = new Zahlweise(2, "LASTSCHRIFT");

	private Zahlweise()
	{
		
	}
	
	private Zahlweise(int id, String name)
	{
		super(id, name);
	}
	
	public static List<Zahlweise> getAll()
	{
		return getAll(Zahlweise.class);
	}

	@Override
	protected String getString(String key)
	{
		// Display names are looked up in the de.bramezo.verein localization bundle.
		return Localizer.getInstance("/localization/de.bramezo.verein").getString(key);
	}
}
