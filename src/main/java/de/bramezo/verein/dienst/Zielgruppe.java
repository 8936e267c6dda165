/*
 * Holds a target group made of an id created with each instance and a name. The name is the only
 * object added for validation. Identity comes from the id alone, so renaming an instance keeps it
 * equal to its earlier state. Sorting uses only the name and may give 0 for instances that are not
 * equal.
 */
package de.bramezo.verein.dienst;

import de.bramezo.util.GUID;
import de.bramezo.util.HasId;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.HasVName;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.objects.VString;

import java.util.List;

/**
 * Group a duty is meant for. Identity is the GUID, ordering is by name.
 */
public class Zielgruppe extends AbstractValidateableObjectContainer implements HasId<GUID>, HasVName, Comparable<Zielgruppe>
{
   /**
    * hashCode is taken from this id, so it must stay fixed while the instance is a key in a hash
    * map or set.
    */
   private GUID id = new GUID();
   private VString name = new VString(100);

   @Override
   public List<ValidateableObject<?>> getValidateableObjectsForCollector()
   {
      // name is appended to the superclass's list, which must therefore be modifiable.
      List<ValidateableObject<?>> list = super.getValidateableObjectsForCollector();
      list.add(name);
      return list;
   }

   public VString getName()
   {
      return name;
   }

   @Override
   public GUID getId()
   {
      return id;
   }

   @Override
   public String toString()
   {
      // The text has the form "name; id", and an unset name shows as "null".
      return getName().getValue() + "; " + id;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      // A subclass instance with the same id also counts as equal, and null yields false.
      if (obj instanceof Zielgruppe)
         return ((Zielgruppe) obj).id.equals(id);
      return false;
   }

   @Override
   public int hashCode()
   {
      return id.hashCode();
   }

   /**
    * If either name value is null, String.compareTo throws NullPointerException.
    */
   @Override
   public int compareTo(Zielgruppe o)
   {
      return getName().getValue().compareTo(o.getName().getValue());
   }
}
