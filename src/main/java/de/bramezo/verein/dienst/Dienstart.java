/*
 * Holds a duty kind made of an id created with each instance and a name. Only the name goes to the
 * validation collector. equals and hashCode use the id alone, so two instances with the same name
 * stay distinct. compareTo uses the name alone, so it can return 0 for objects that equals treats
 * as different.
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
 * Kind of duty, e.g. exercise or operation. Identity is the GUID, ordering is by name.
 */
public class Dienstart extends AbstractValidateableObjectContainer implements HasId<GUID>, HasVName, Comparable<Dienstart>
{
   /**
    * equals and hashCode depend only on this field, so it must not change while the object is in a
    * hash-based collection.
    */
   private GUID id = new GUID();
   private VString name = new VString(100);

   @Override
   public List<ValidateableObject<?>> getValidateableObjectsForCollector()
   {
      // The superclass's list must accept additions, since name is appended to it.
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
      // A null name value gives "null; " followed by the id.
      return getName().getValue() + "; " + id;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      // instanceof also accepts subclasses and is false for a null argument.
      if (obj instanceof Dienstart)
         return ((Dienstart) obj).id.equals(id);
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
   public int compareTo(Dienstart o)
   {
      return getName().getValue().compareTo(o.getName().getValue());
   }
}
