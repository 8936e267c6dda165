/*
 * Fixed set of four gender constants with ids 1 to 4. Each is created through the private
 * constructor and given to AbstractNamedObject, which getAll and getByName query with this class.
 */
package de.bramezo.verein.objects;

import de.bramezo.util.AbstractNamedObject;
import de.bramezo.util.Localizer;

import java.util.List;

public class Geschlecht extends AbstractNamedObject
{
    private Geschlecht()
    {
    }

    private Geschlecht(int id, String name)
    {
        super(id, name);
    }

    public static final Geschlecht MAENNLICH = new Geschlecht(1, "MAENNLICH");
    public static final Geschlecht WEIBLICH = new Geschlecht(2, "WEIBLICH");
    public static final Geschlecht DIVERS = new Geschlecht(3, "DIVERS");
    public static final Geschlecht KEINE_ANGABE = new Geschlecht(4, "KEINE_ANGABE");

    static
    {
        System.out.println(Geschlecht.MAENNLICH);
    }

    /**
     * Text for this type comes from the de.bramezo.verein localization bundle.
     */
    protected String getString(String key)
    {
        return Localizer.getInstance("/localization/de.bramezo.verein").getString(key);
    }

    public static List<Geschlecht> getAll()
    {
        // Passing Geschlecht.class lets the base method return a list typed as Geschlecht.
        return AbstractNamedObject.getAll(Geschlecht.class);
    }

    public static Geschlecht getByName(String name)
    {
        // The name lookup is done by the base class, scoped by Geschlecht.class.
        return AbstractNamedObject.getByName(Geschlecht.class, name);
    }
}
