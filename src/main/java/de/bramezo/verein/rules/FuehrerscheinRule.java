/*
 * Rule that passes when the member has a non-null date recorded for the chosen licence class. The
 * class is stored as its enum name string and turned back into a Fuehrerschein by
 * getFuehrerschein. Evaluate then maps that constant to the matching date getter on Mitglied.
 */
package de.bramezo.verein.rules;

import de.bramezo.verein.Mitglied;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class FuehrerscheinRule extends Rule
{
    /**
     * Holds the enum constant's name, or null until a class is set.
     */
    private String fuehrerschein;

    public enum Fuehrerschein
    {
        KLASSE_C, KLASSE_C1, KLASSE_CE, KLASSE_FEUERWEHR, KLASSE_B, KLASSE_BE;
    }

    public FuehrerscheinRule()
    {
    }

    /**
     * The argument must be non-null, since name() is called on it.
     */
    public FuehrerscheinRule(Fuehrerschein fuehrerschein)
    {
        this.fuehrerschein = fuehrerschein.name();
    }

    @Override
    public boolean evaluate(Object eval, Map<String, Object> params)
    {
        boolean ret = false;
        Mitglied m = (Mitglied)eval;
        Fuehrerschein gewaehlt = getFuehrerschein();
        Date date = null;
        // Each class is checked against its own date getter on Mitglied.
        if (Fuehrerschein.KLASSE_B.equals(gewaehlt))
        {
            date = m.getKlasseB().getValue();
        }
        else if (Fuehrerschein.KLASSE_BE.equals(gewaehlt))
        {
            date = m.getKlasseBE().getValue();
        }
        else if (Fuehrerschein.KLASSE_C.equals(gewaehlt))
        {
            date = m.getKlasseC().getValue();
        }
        else if (Fuehrerschein.KLASSE_C1.equals(gewaehlt))
        {
            date = m.getKlasseC1().getValue();
        }
        else if (Fuehrerschein.KLASSE_CE.equals(gewaehlt))
        {
            date = m.getKlasseCE().getValue();
        }
        else if (Fuehrerschein.KLASSE_FEUERWEHR.equals(gewaehlt))
        {
            date = m.getKlasseFeuerwehr().getValue();
        }
        // An unset class matches no branch, leaving date null, so the rule fails.
        ret = date != null;
        return ret;
    }

    public Fuehrerschein getFuehrerschein()
    {
        Fuehrerschein fs = null;
        if (this.fuehrerschein == null)
        {
            fs = null;
        }
        else
        {
            // Names written by the constructor and the setter come from name(), so valueOf maps
            // them back to the same constant.
            fs = Fuehrerschein.valueOf(fuehrerschein);
        }
        return fs;
    }

    public void setFuehrerschein(Fuehrerschein fuehrerschein)
    {
        // As in the constructor, a null argument throws NullPointerException at name().
        this.fuehrerschein = fuehrerschein.name();
    }

    @Override
    public String toString()
    {
        // Shows the stored name, or null when none is set.
        return "Führerschein='" + fuehrerschein + "'";
    }

    @Override
    public void checkForCycle(List<Rule> candidates)
    {
    }
}
