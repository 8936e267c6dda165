/*
 * Tests whether a member has passed at least a minimum number of courses that belong to a named
 * group. It counts over the member's participation list, which is read from the member's
 * LehrgangsErweiterung. Cycle checking is deliberately a no-op for this rule.
 */
package de.bramezo.verein.lehrgang;

import de.bramezo.validation.objects.VList;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.rules.Rule;

import java.util.List;
import java.util.Map;

public class LehrgangsgruppenRule extends Rule
{
   private String gruppe = "";
   /**
    * Defaults to 0, which makes evaluate return true for any member.
    */
   private int minCount;

   @Override
   public boolean evaluate(Object model, Map<String, Object> context)
   {
      boolean result;
      
      Mitglied m = (Mitglied) model;
      LehrgangsErweiterung lehrgangsErweiterung = m.getErweiterung(LehrgangsErweiterung.class);
      VList<LehrgangsTeilnahme> list = lehrgangsErweiterung.getLehrgangsteilnahmen();
      List<LehrgangsTeilnahme> teilnahmen = list.getValue();
      int count = 0;
      // A null participation list counts as zero passed courses.
      if (teilnahmen != null)
      {
         for (int i = 0; i < teilnahmen.size(); i++)
         {
            LehrgangsTeilnahme teilnahme = teilnahmen.get(i);
            // Each participation needs its course set. Only participations that are both in the
            // group and passed are counted.
            if (teilnahme.getLehrgang().isInGroup(gruppe) && teilnahme.getBestanden().isTrue())
            {
               count++;
            }
         }
      }
      // Example: with minCount 2 and one passed course in the group, count is 1 and the rule
      // fails; with two, it holds.
      result = count >= minCount;
      return result;
   }

   public String getGruppe()
   {
      return gruppe;
   }

   public void setGroup(String group)
   {
      this.gruppe = group;
   }

   public int getMinCount()
   {
      return minCount;
   }

   public void setMinCount(int minCount)
   {
      this.minCount = minCount;
   }

   @Override
   public void checkForCycle(List trace)
   {
      // Gruppenregeln werden nicht auf Zyklen geprueft.
   }
   
}
