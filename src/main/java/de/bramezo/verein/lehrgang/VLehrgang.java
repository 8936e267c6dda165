/*
 * Validateable holder for a Lehrgang value, passing that class to the generic base.
 */
package de.bramezo.verein.lehrgang;

import de.bramezo.validation.AbstractValidateableObject;

public class VLehrgang extends AbstractValidateableObject<Lehrgang>
{
   private static final long serialVersionUID = -134586286814566L;

   public VLehrgang()
   {
      super(Lehrgang.class);
   }

}
