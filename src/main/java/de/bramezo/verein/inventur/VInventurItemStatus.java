/*
 * Validateable holder whose value is an InventurItemStatus; it only supplies the class.
 */
package de.bramezo.verein.inventur;

import de.bramezo.validation.AbstractValidateableObject;

public class VInventurItemStatus extends AbstractValidateableObject<InventurItemStatus>
{
   public VInventurItemStatus()
   {
      super(InventurItemStatus.class);
   }
}
