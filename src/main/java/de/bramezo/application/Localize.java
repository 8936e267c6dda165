package de.bramezo.application;

import de.bramezo.util.Localizer;

public class Localize
{
   /**
    * Looks up key in the de.bramezo.application localization bundle.
    */
   public static final String getString(String key, String... args)
   {
      return Localizer.getInstance("/localization/de.bramezo.application").getString(key, args);
   }
}
