/*
 * Holds a Dienstgrad value for validation, giving the base Dienstgrad.class as its value type.
 */
package de.bramezo.verein.dienstgrad;

import de.bramezo.validation.AbstractValidateableObject;

public class VDienstgrad extends AbstractValidateableObject<Dienstgrad>
{
   private static final long serialVersionUID = -31345862868145667L;

   public VDienstgrad()
   {
      super(Dienstgrad.class);
   }
}
