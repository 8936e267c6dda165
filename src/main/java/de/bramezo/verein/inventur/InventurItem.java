/*
 * Links one device to one inventory run and records a status for it. Only the status is handed to
 * validation, while the run and the device are references marked for exclusion. Identity comes
 * from the item's own GUID. Sorting uses the device's designation instead.
 */
package de.bramezo.verein.inventur;

import de.bramezo.util.GUID;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.ExcludeFromCollectingValidateables;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidateableObjectContainer;
import de.bramezo.verein.geraet.Geraet;

import java.util.List;

public class InventurItem extends AbstractValidateableObjectContainer implements Comparable<InventurItem>
{
   private GUID id = new GUID();
   /**
    * Both references carry ExcludeFromCollectingValidateables; only status is appended in the
    * collector method below.
    */
   @ExcludeFromCollectingValidateables
   private Inventur inventur;
   @ExcludeFromCollectingValidateables
   private Geraet geraet;
   private VInventurItemStatus status = new VInventurItemStatus();

   /**
    * Takes the run and device as given; neither is checked for null here.
    */
   public InventurItem(Inventur inventur, Geraet geraet)
   {
      this.inventur = inventur;
      this.geraet = geraet;
   }

   /**
    * Leaves inventur and geraet null, so compareTo fails with NullPointerException on such an
    * item.
    */
   private InventurItem()
   {
   }

   @Override
   public List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean recursive)
   {
      return super.getValidateableObjectContainersForCollector(recursive);
   }

   /**
    * Appends only the status holder to the base class list.
    */
   @Override
   public List<ValidateableObject<?>> getValidateableObjectsForCollector()
   {
      List<ValidateableObject<?>> l = super.getValidateableObjectsForCollector();
      l.add(status);
      return l;
   }

   public GUID getId()
   {
      return id;
   }

   public Inventur getInventur()
   {
      return inventur;
   }

   public Geraet getGeraet()
   {
      return geraet;
   }

   public VInventurItemStatus getStatus()
   {
      return status;
   }

   /**
    * Equality uses the item GUID, so two items for the same device in the same run are still
    * different objects here.
    */
   @Override
   public boolean equals(Object obj)
   {
      if (obj == this)
      {
         return true;
      }
      boolean ret = false;
      if (obj instanceof InventurItem)
      {
         InventurItem item = (InventurItem) obj;
         ret = getId().equals(item.getId());
      }
      return ret;
   }

   @Override
   public int hashCode()
   {
      return getId().hashCode();
   }

   /**
    * Orders by the device's designation text, treating null as empty. For example, null versus
    * "Akku" becomes "" versus "Akku", which is negative, so unnamed devices sort first. Items with
    * equal names compare as 0 even when their ids differ.
    */
   @Override
   public int compareTo(InventurItem o)
   {
      String thisName = getGeraet().getBezeichnung().getValue();
      String thatName = o.getGeraet().getBezeichnung().getValue();
      if(thisName == null)
      {
         thisName = "";
      }
      if(thatName == null)
      {
         thatName = "";
      }
      return thisName.compareTo(thatName);
   }

}
