package de.bramezo.verein;

import de.bramezo.util.Localizer;

public class Localize
{
    /**
     * Looks up key in the de.bramezo.verein localization bundle on each call.
     */
    public static final String getString(String key, String... args)
    {
        return Localizer.getInstance("/localization/de.bramezo.verein").getString(key, args);
    }
}
