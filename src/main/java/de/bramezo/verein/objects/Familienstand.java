/*
 * Fixed set of four marital-status constants with ids 1 to 4. Each is built through the private
 * constructor and handed to AbstractNamedObject, which getAll and getByName then query by passing
 * this class.
 */
package de.bramezo.verein.objects;

import de.bramezo.util.AbstractNamedObject;
import de.bramezo.util.Localizer;

import java.util.List;

public class Familienstand extends AbstractNamedObject
{
    private Familienstand() {}

    private Familienstand(int id, String name)
    {
        super(id, name);
    }

    public static final Familienstand LEDIG = new Familienstand(1, "LEDIG");
    public static final Familienstand VERHEIRATET = new Familienstand(2, "VERHEIRATET");
    public static final Familienstand VERWITWET = new Familienstand(3, "VERWITWET");
    public static final Familienstand GESCHIEDEN = new Familienstand(4, "GESCHIEDEN");

    /**
     * Text for this type comes from the de.bramezo.verein localization bundle.
     */
    protected String getString(String key)
    {
        return Localizer.getInstance("/localization/de.bramezo.verein").getString(key);
    }

    public static List<Familienstand> getAll()
    {
        // Passing Familienstand.class lets the base method return a list typed as Familienstand.
        return AbstractNamedObject.getAll(Familienstand.class);
    }

    public static final Familienstand getByName(String name)
    {
        // The name lookup is done by the base class, scoped to this class.
        return AbstractNamedObject.getByName(Familienstand.class, name);
    }
}
