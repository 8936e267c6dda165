/*
 * Extends a member with the list of course participations that member has. The list is registered
 * with the collector both as a container and as a validateable object. add keeps each
 * participation's back-reference to this extension in step with list membership. Lookup by course
 * is a linear scan.
 */
package de.bramezo.verein.lehrgang;

import de.bramezo.util.Utilities;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidateableObjectContainer;
import de.bramezo.validation.objects.VList;
import de.bramezo.verein.MitgliedsErweiterung;

import java.util.List;

public class LehrgangsErweiterung extends MitgliedsErweiterung
{
   private VList<LehrgangsTeilnahme> lehrgangsteilnahmen = new VList<LehrgangsTeilnahme>();
   
   /**
    * Adds the participation list as a container to the base class result.
    */
   public List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean recursive)
   {
      List<ValidateableObjectContainer> l = super.getValidateableObjectContainersForCollector(recursive);
      l.add(lehrgangsteilnahmen);
      return l;
   }
   
   /**
    * The same list is also appended as a validateable object.
    */
   public List<ValidateableObject<?>> getValidateableObjectsForCollector()
   {
      List<ValidateableObject<?>> l = super.getValidateableObjectsForCollector();
      l.add(lehrgangsteilnahmen);
      return l;
   }
   
   public VList<LehrgangsTeilnahme> getLehrgangsteilnahmen()
   {
      return lehrgangsteilnahmen;
   }
   
   /**
    * Walks the list in order and returns the first participation whose course matches by
    * Utilities.equals; returns null when none match or the list is empty.
    */
   public LehrgangsTeilnahme getLehrgangsteilnahme(Lehrgang lehrgang)
   {
      LehrgangsTeilnahme result = null;
      for(int i = 0; i < lehrgangsteilnahmen.size(); i++)
      {
         LehrgangsTeilnahme lt = lehrgangsteilnahmen.get(i);
         if (Utilities.equals(lt.getLehrgang(), lehrgang))
         {
            result = lt;
            break;
         }
      }
      return result;
   }

   /**
    * Sets the back-reference after adding; LehrgangsTeilnahme.addDefaultPlausibilities reads it,
    * so participations should go through this method first.
    */
   public void add(LehrgangsTeilnahme lt)
   {
      lehrgangsteilnahmen.add(lt);
      lt.setErweiterung(this);
   }
}
