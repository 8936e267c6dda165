/*
 * Holds a Dienstart value for validation, giving the base Dienstart.class as its value type.
 */
package de.bramezo.verein.dienst;

import de.bramezo.validation.AbstractValidateableObject;

public class VDienstart extends AbstractValidateableObject<Dienstart>
{
   private static final long serialVersionUID = 5848890359268932243L;

   public VDienstart()
   {
      super(Dienstart.class);
   }
}
