/*
 * Validateable holder typed to Geraet, passing that class to the generic base constructor.
 */
package de.bramezo.verein.geraet;

import de.bramezo.validation.AbstractValidateableObject;

public class VGeraet extends AbstractValidateableObject<Geraet>
{
   private static final long serialVersionUID = -2625249275532557223L;

   public VGeraet()
   {
      super(Geraet.class);
   }

}
