/*
 * Looks up the localized text for a key in this package's bundle and fills in the given values.
 */
package de.bramezo.validation.ui;

import de.bramezo.util.Localizer;

public class Localize
{
    public static final String getString(String a_string, String... values)
    {
        Localizer loc = Localizer.getInstance("localization/de.bramezo.validation.ui");
        return loc.getString(a_string, values);
    }
}
