/*
 * Defines a closed set of three inspection outcomes, each a shared constant made from an id and a
 * name. The private constructors mean no other instances can be created outside the class. Display
 * texts for the names are looked up in the verein localization bundle.
 */
package de.bramezo.verein.geraet;

import de.bramezo.util.AbstractNamedObject;
import de.bramezo.util.Localizer;

import java.util.List;

public class PruefungsResultat extends AbstractNamedObject
{
   private static final long serialVersionUID = 7552823974075415321L;
   
   private PruefungsResultat()
   {
   }
   
   private PruefungsResultat(int id, String name)
   {
      super(id, name);
   }

   /**
    * Ids run 1 to 3 in declaration order, and each name string equals its constant's field name.
    */
   public static final PruefungsResultat EINSATZFAEHIG = new PruefungsResultat(1, "EINSATZFAEHIG");
   public static final PruefungsResultat NICHT_EINSATZFAEHIG = new PruefungsResultat(2, "NICHT_EINSATZFAEHIG");
   public static final PruefungsResultat BEDINGT_EINSATZFAEHIG = new PruefungsResultat(3, "BEDINGT_EINSATZFAEHIG");

   /**
    * Text lookups go to the de.bramezo.verein localization bundle.
    */
   protected String getString(String key)
   {
      return Localizer.getInstance("/localization/de.bramezo.verein").getString(key);
   }
   
   /**
    * Passes this class to the inherited getAll, so the list comes from the base class's lookup for
    * PruefungsResultat.
    */
   public static List<PruefungsResultat> getAll()
   {
      return getAll(PruefungsResultat.class);
   }
}
