/*
 * Validateable holder for a PruefungsTyp value, giving the generic base its element class.
 */
package de.bramezo.verein.geraet;

import de.bramezo.validation.AbstractValidateableObject;

public class VPruefungsTyp extends AbstractValidateableObject<PruefungsTyp>
{
   private static final long serialVersionUID = -1178628681456663000L;
   
   public VPruefungsTyp()
   {
      super(PruefungsTyp.class);
   }

}
