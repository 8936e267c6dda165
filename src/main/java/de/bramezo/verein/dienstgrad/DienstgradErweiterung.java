/*
 * Extends a member with the ranks awarded to them, kept as a list of DienstgradVerleihung records.
 * The list is given to the collectors both as a nested container and as a value, so its entries
 * and the list itself take part in validation.
 */
package de.bramezo.verein.dienstgrad;

import de.bramezo.util.Utilities;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidateableObjectContainer;
import de.bramezo.validation.objects.VList;
import de.bramezo.verein.MitgliedsErweiterung;

import java.util.List;

public class DienstgradErweiterung extends MitgliedsErweiterung
{
   private static final long serialVersionUID = -8345943391936644189L;
   
   private VList<DienstgradVerleihung> verleihungen = new VList<DienstgradVerleihung>();
   
   @Override
   public List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean recursive)
   {
      List<ValidateableObjectContainer> list = super.getValidateableObjectContainersForCollector(recursive);
      list.add(verleihungen);
      return list;
   }
   
   @Override
   public List<ValidateableObject<?>> getValidateableObjectsForCollector()
   {
      List<ValidateableObject<?>> list = super.getValidateableObjectsForCollector();
      list.add(verleihungen);
      return list;
   }
   
   public VList<DienstgradVerleihung> getDienstgradVerleihungen()
   {
      return verleihungen;
   }
   
   /**
    * Linear search returning the first award whose rank matches by Utilities.equals, or null when
    * the member has no award for that rank.
    */
   public DienstgradVerleihung getDienstgradVerleihung(Dienstgrad dienstgrad)
   {
      DienstgradVerleihung ret = null;
      for(int i = 0; i < verleihungen.size(); i++)
      {
         DienstgradVerleihung verleihung = verleihungen.get(i);
         if(Utilities.equals(verleihung.getDienstgrad(), dienstgrad))
         {
            ret = verleihung;
            break;
         }
      }
      return ret;
   }
   
   /**
    * Sets the back-reference after appending; DienstgradVerleihung.addDefaultPlausibilities reads
    * the member through it, so awards should come in through here rather than through
    * getDienstgradVerleihungen().add.
    */
   public void add(DienstgradVerleihung verleihung)
   {
      verleihungen.add(verleihung);
      verleihung.setErweiterung(this);
   }
}
