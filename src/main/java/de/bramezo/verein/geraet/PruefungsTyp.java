/*
 * Describes a kind of equipment inspection with a name, a description and a whole-number interval.
 * Each field is a validateable value object. The collector override hands these fields to the
 * validation framework. Identity rests only on a generated GUID, so equality and hashing ignore
 * the editable fields.
 */
package de.bramezo.verein.geraet;

import de.bramezo.util.GUID;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.HasVName;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidateableObjectContainer;
import de.bramezo.validation.objects.VInteger;
import de.bramezo.validation.objects.VString;

import java.util.List;

public class PruefungsTyp extends AbstractValidateableObjectContainer implements HasVName
{
   private static final long serialVersionUID = 1071547762493933063L;

   /**
    * Assigned once at construction and never replaced by this class, so equals and hashCode stay
    * stable while name, description or interval change.
    */
   private GUID id = new GUID();
   
   private VString name = new VString(50);
   private VString beschreibung = new VString(500);

   /**
    * Built with 12, 0 and Integer.MAX_VALUE; the interval has no unit stated in this class.
    */
   private VInteger interval = new VInteger(12, 0, Integer.MAX_VALUE);

   @Override
   public List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean recursive)
   {
      return super.getValidateableObjectContainersForCollector(recursive);
   }
   
   @Override
   public List<ValidateableObject<?>> getValidateableObjectsForCollector()
   {
      // Adds the three value fields to whatever the base class collects; the id is not a
      // validateable and is left out.
      List<ValidateableObject<?>> l = super.getValidateableObjectsForCollector();
      l.add(name);
      l.add(beschreibung);
      l.add(interval);
      return l;
   }
   
   public GUID getId()
   {
      return id;
   }

   public VString getName()
   {
      return name;
   }
   
   public VInteger getInterval()
   {
      return interval;
   }

   public VString getBeschreibung()
   {
      return beschreibung;
   }

   /**
    * Two instances with identical field values but different GUIDs are unequal; hashCode uses the
    * same GUID, so hash-based collections stay consistent.
    */
   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
      {
         return true;
      }
      else if (obj instanceof PruefungsTyp)
      {
         PruefungsTyp p = (PruefungsTyp) obj;
         return p.getId().equals(getId());
      }
      return false;
   }
   
   @Override
   public int hashCode()
   {
      return getId().hashCode();
   }
}
