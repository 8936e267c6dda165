/*
 * A date rule that tests whether a member holds a given rank. evaluate looks up the member's award
 * for that rank, and getDate supplies the award date to the date test inherited from DateRule.
 * checkForCycle walks the chain of ranks linked through their rules and fails on a repeat.
 */
package de.bramezo.verein.dienstgrad;

import de.bramezo.log.Log;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.rules.DateRule;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class DienstgradRule extends DateRule
{
   private static final Log LOG = Log.getLogger(DienstgradRule.class);
   
   private Dienstgrad dienstgrad;
   private boolean erhalten;

   public DienstgradRule()
   {
   }
   
   public DienstgradRule(Dienstgrad dienstgrad)
   {
      this.dienstgrad = dienstgrad;
   }
   
   @Override
   public boolean evaluate(Object object, Map<String, Object> env)
   {
      // Assumes the object is a Mitglied that has a DienstgradErweiterung; otherwise the cast or
      // the lookup fails.
      Mitglied mitglied = (Mitglied) object;
      DienstgradErweiterung erweiterung = mitglied.getErweiterung(DienstgradErweiterung.class);
      DienstgradVerleihung verleihung = erweiterung.getDienstgradVerleihung(dienstgrad);
      boolean ret;
      if(verleihung != null)
      {
         // Holding the rank passes only when the rule asks for it (erhalten) and the DateRule date
         // test, fed by getDate, also passes.
         ret = erhalten && super.evaluate(object, env);
      }
      else
      {
         // Without the award the result is the opposite of erhalten: erhalten=false gives true,
         // erhalten=true gives false.
         ret = !erhalten;
      }
      
      return ret;
   }
   
   @Override
   protected Date getDate(Object object)
   {
      Mitglied mitglied = (Mitglied) object;
      DienstgradErweiterung erweiterung = mitglied.getErweiterung(DienstgradErweiterung.class);
      DienstgradVerleihung verleihung = erweiterung.getDienstgradVerleihung(dienstgrad);
      // Null when no award exists; evaluate only calls the date test when one does.
      Date ret = null;
      if(verleihung != null)
      {
         ret = verleihung.getDatum().getValue();
      }
      return ret;
   }
   
   public Dienstgrad getDienstgrad()
   {
      return dienstgrad;
   }
   
   public void setDienstgrad(Dienstgrad dienstgrad)
   {
      this.dienstgrad = dienstgrad;
   }
   
   @Override
   public String toString()
   {
      String ret;
      if(dienstgrad == null)
      {
         ret = "Dienstgrad";
      }
      else
      {
         ret = "Dienstgrad='" + dienstgrad.getName().getValue() + "': " + erhalten;
      }
      return ret;
   }

   public boolean isErhalten() {
      return erhalten;
   }

   public void setErhalten(boolean erhalten) {
      this.erhalten = erhalten;
   }
   
   /**
    * The list holds the chain of ranks, seeded by the caller with the starting rank. A rank met
    * again in its own chain is a cycle; a rank without a rule ends the chain.
    */
   @Override
   public void checkForCycle(@SuppressWarnings("rawtypes") List list)
   {
      list.add(dienstgrad);
      // Example: chain [A, B] plus A gives [A, B, A]; indexOf finds A at 0, below the last index
      // 2, so it is a cycle.
      if(list.indexOf(dienstgrad) < list.size() - 1)
      {
         LOG.error("Zyklisch: " + list);
         throw new RuntimeException("Zyklische Abh\u00e4ngigkeiten");
      }
      if(dienstgrad.getRule() != null)
         dienstgrad.getRule().checkForCycle(list);
      // Removes this rank again so the caller's list is back as it was for the next branch.
      list.remove(list.size() - 1);
   }
}
