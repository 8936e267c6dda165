package de.bramezo.verein.ui;

import de.bramezo.util.Localizer;

public class Localize
{
    public static final String getString(String key, String ...params)
    {
    		Localizer localizer = Localizer.getInstance("/localization/de.bramezo.verein.ui");
    		String string = localizer.getString(key, params);
        if (string.startsWith("!TODO!:"))
        {
	    		localizer = Localizer.getInstance("/localization/de.bramezo.verein");
	    		string = localizer.getString(key, params);
        }
        return localizer.getString(key, params);
    }
}
