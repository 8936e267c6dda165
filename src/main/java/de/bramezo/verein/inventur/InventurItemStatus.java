/*
 * Lists the four states an inventory item can have, each as a constant with an id from 1 to 4 and
 * a name. Texts for these names come from the verein localization bundle.
 */
package de.bramezo.verein.inventur;

import de.bramezo.util.AbstractNamedObject;
import de.bramezo.util.Localizer;

import java.util.List;

public class InventurItemStatus extends AbstractNamedObject
{
   public static InventurItemStatus UNBEKANNT = new InventurItemStatus(1, "UNBEKANNT");
   public static InventurItemStatus VORHANDEN = new InventurItemStatus(2, "VORHANDEN");
   public static InventurItemStatus DEFEKT = new InventurItemStatus(3, "DEFEKT");
   public static InventurItemStatus NICHT_VORHANDEN = new InventurItemStatus(4, "NICHT_VORHANDEN");;
   
   public InventurItemStatus(int id, String name)
   {
      super(id, name);
   }

   /**
    * Text lookups go to the de.bramezo.verein localization bundle.
    */
   protected String getString(String key)
   {
      return Localizer.getInstance("/localization/de.bramezo.verein").getString(key);
   }

   /**
    * Passes this class to the inherited getAll, so the result is whatever the base class collects
    * for InventurItemStatus.
    */
   public static final List<InventurItemStatus> getAll()
   {
      return getAll(InventurItemStatus.class);
   }
}
