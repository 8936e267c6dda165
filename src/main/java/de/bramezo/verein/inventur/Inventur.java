/*
 * Represents one inventory run with a date, a free comment and a closed flag, each held as a
 * validateable value. The collector override exposes these three values to the validation
 * framework. Equality and hashing rely only on a GUID created with the object, so two runs with
 * the same date and comment remain distinct.
 */
package de.bramezo.verein.inventur;

import de.bramezo.log.Log;
import de.bramezo.util.GUID;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidateableObjectContainer;
import de.bramezo.validation.objects.VBoolean;
import de.bramezo.validation.objects.VDate;
import de.bramezo.validation.objects.VString;

import java.util.List;

public class Inventur extends AbstractValidateableObjectContainer
{
   private static final Log LOG = Log.getLogger(Inventur.class);
   /**
    * Fixed at construction; used as the sole key for equals and hashCode below.
    */
   private GUID id = new GUID();
   private VDate datum = new VDate();
   private VString kommentar = new VString();
   private VBoolean abgeschlossen = new VBoolean();
   
   public GUID getId()
   {
      return id;
   }
   
   @Override
   public List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean recursive)
   {
      return super.getValidateableObjectContainersForCollector(recursive);
   }
   
   /**
    * Starts from the base class list and appends date, comment and closed flag in that order; the
    * GUID is not collected.
    */
   @Override
   public List<ValidateableObject<?>> getValidateableObjectsForCollector()
   {
      List<ValidateableObject<?>> l = super.getValidateableObjectsForCollector();
      l.add(datum);
      l.add(kommentar);
      l.add(abgeschlossen);
      return l;
   }
   
   public VDate getDatum()
   {
      return datum;
   }
   
   public VString getKommentar()
   {
      return kommentar;
   }
   
   public VBoolean getAbgeschlossen()
   {
      return abgeschlossen;
   }
   
   /**
    * Short-circuits on the same reference, then compares GUIDs; any non-Inventur argument,
    * including null, yields false.
    */
   @Override
   public boolean equals(Object obj)
   {
      if (obj == this) 
      {
         return true;
      }
      boolean ret = false;
      if (obj instanceof Inventur)
      {
         Inventur inv = (Inventur) obj;
         ret = getId().equals(inv.getId());
      }
      return ret;
   }
   
   @Override
   public int hashCode()
   {
      return getId().hashCode();
   }

}
