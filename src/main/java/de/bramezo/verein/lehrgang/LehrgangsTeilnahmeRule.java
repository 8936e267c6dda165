/*
 * Decides whether a member has, or has not, passed a given course, combined with the date check of
 * DateRule. The member must carry a LehrgangsErweiterung, which is used to find the participation
 * for the course. getDate feeds that participation's date to the inherited check. checkForCycle
 * follows the rules attached to courses so that chains of course prerequisites cannot loop back.
 */
package de.bramezo.verein.lehrgang;

import de.bramezo.log.Log;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.rules.DateRule;
import de.bramezo.verein.rules.Rule;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class LehrgangsTeilnahmeRule extends DateRule
{
   private static final Log LOG = Log.getLogger(LehrgangsTeilnahmeRule.class);
   
   private Lehrgang lehrgang;
   /**
    * Defaults to false, so a new rule matches members who have not passed the course.
    */
   private boolean bestanden;
   
   public LehrgangsTeilnahmeRule()
   {
   }
   
   public LehrgangsTeilnahmeRule(Lehrgang lehrgang)
   {
      this.lehrgang = lehrgang;
   }
   
   /**
    * The model must be a Mitglied with a LehrgangsErweiterung. With a participation, the stored
    * passed value must equal the wanted one and the date rule must also hold. A null stored value
    * never equals Boolean.valueOf, so it gives false. With no participation, the result is true
    * only when bestanden is false: with bestanden true it is false, and with false it is true.
    */
   @Override
   public boolean evaluate(Object model, Map<String, Object> context)
   {
      boolean result;
      
      Mitglied m = (Mitglied) model;
      LehrgangsErweiterung lehrgangsErweiterung = m.getErweiterung(LehrgangsErweiterung.class);
      LehrgangsTeilnahme let = lehrgangsErweiterung.getLehrgangsteilnahme(lehrgang);
      if (let != null)
      {
         result = Boolean.valueOf(bestanden).equals(let.getBestanden().getValue());
         // The && skips the date check once the passed value already fails.
         result = result && super.evaluate(model, context);
      }
      else
      {
         // Die Regel trifft nur nicht zu, wenn bestanden = true.
         // !bestanden is am einfachsten zum Pruefen
         result = !bestanden;
      }
      return result;
   }

   /**
    * Returns the participation date for the course, or null when the member has no participation
    * for it.
    */
   @Override
   protected Date getDate(Object model)
   {
      Date result = null;

      Mitglied m = (Mitglied) model;
      LehrgangsErweiterung lehrgangsErweiterung = m.getErweiterung(LehrgangsErweiterung.class);
      LehrgangsTeilnahme lehrgangsTeilnahme = lehrgangsErweiterung.getLehrgangsteilnahme(lehrgang);
      if (lehrgangsTeilnahme != null)
      {
         result = lehrgangsTeilnahme.getDatum().getValue();
      }
      return result;
   }
   
   public Lehrgang getLehrgang()
   {
      return lehrgang;
   }
   
   public void setLehrgang(Lehrgang lehrgang)
   {
      this.lehrgang = lehrgang;
   }
   
   /**
    * Null-safe for the course, unlike evaluate and checkForCycle; prints "null" in its place.
    */
   @Override
   public String toString()
   {
      String result;
      
      String lehrgangsName;
      if (lehrgang != null)
      {
         lehrgangsName = lehrgang.getName().getValue();
      }
      else
      {
         lehrgangsName = "null";
      }
      result = "Lehrgang='" + lehrgangsName + "': " + bestanden;
      return result;
   }
   
   public boolean isBestanden()
   {
      return bestanden;
   }
   
   public void setBestanden(boolean bestanden)
   {
      this.bestanden = bestanden;
   }

   /**
    * The trace holds the chain of courses. A course already in it raises an error, unless its only
    * entry is the first one, where the check started. The course must be set; a course without a
    * rule ends the chain.
    */
   @Override
   public void checkForCycle(List trace)
   {
      // Example: with trace [A] and this course A, lastIndexOf is 0, so A is added and the search
      // goes on. If A is met again, the trace is [A, A], lastIndexOf is 1 and the exception is
      // thrown.
      if (trace.lastIndexOf(lehrgang) > 0)
      {
         LOG.error("Zyklisch: " + trace + "; " + lehrgang);
         throw new RuntimeException("Zyklische Abhängigkeiten");
      }
      else
      {
         trace.add(lehrgang);
         Rule rule = lehrgang.getRule();
         if (rule != null)
            rule.checkForCycle(trace);
         // Removes the entry just added, so sibling rules that share the same list see only the
         // current chain of ancestors.
         trace.remove(trace.size() - 1);
      }
   }
   
   
}
