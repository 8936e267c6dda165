/*
 * Base type for add-ons attached to a Dienst, each with its own GUID and a back-reference to its
 * owning Dienst. Equality and hash code come from the GUID only. The back-reference carries the
 * exclusion annotation and is set only through setDienst, so whoever attaches an add-on must call
 * it.
 */
package de.bramezo.verein.dienst;

import de.bramezo.util.GUID;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.ExcludeFromCollectingValidateables;

public abstract class DienstErweiterung extends AbstractValidateableObjectContainer
{
   private static final long serialVersionUID = 2599858457610799748L;

   private GUID id = new GUID();
   @ExcludeFromCollectingValidateables
   private Dienst dienst;
   
   public DienstErweiterung()
   {
   }
   
   @Override
   public boolean equals(Object obj)
   {
      if(this == obj)
         return true;
      boolean ret = false;
      if(obj instanceof DienstErweiterung)
      {
         DienstErweiterung erweiterung = (DienstErweiterung) obj;
         ret = erweiterung.getId().equals(getId());
      }
      return ret;
   }
   
   @Override
   public int hashCode()
   {
      return getId().hashCode();
   }
   
   public Dienst getDienst()
   {
      return dienst;
   }
   
   public void setDienst(Dienst dienst)
   {
      this.dienst = dienst;
   }
   
   public GUID getId()
   {
      return id;
   }
}
