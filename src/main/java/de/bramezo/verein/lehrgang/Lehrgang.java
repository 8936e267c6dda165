/*
 * Models a training course with a name, a semicolon-separated list of group names and an obsolete
 * flag. Optionally it holds a rule that decides eligibility. Groups are written through addGroup
 * and read through isInGroup, which both rely on the semicolon format. Identity rests on a GUID.
 * createDummy builds an instance with a given GUID so it matches a real course in equality checks.
 */
package de.bramezo.verein.lehrgang;

import de.bramezo.util.GUID;
import de.bramezo.util.HasId;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.HasVName;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.objects.VBoolean;
import de.bramezo.validation.objects.VString;
import de.bramezo.verein.rules.Rule;

import java.util.Arrays;
import java.util.List;

public class Lehrgang extends AbstractValidateableObjectContainer implements Comparable<Lehrgang>, HasVName, HasId<GUID>
{
   private GUID id = new GUID();

   private VString name = new VString(100);
   /**
    * Built with an empty string as its second argument; addGroup treats blank and null the same
    * way.
    */
   private VString gruppen = new VString(100, "");
   private VBoolean obsolete = new VBoolean(false);
   /**
    * Not part of the collector list, so it is not validated with the course;
    * LehrgangsTeilnahmeRule follows it when checking for cycles.
    */
   private Rule rule;
   
   /**
    * Appends name, groups and obsolete flag to the base class list; rule and id are left out.
    */
   public List<ValidateableObject<?>> getValidateableObjectsForCollector()
   {
      List<ValidateableObject<?>> l = super.getValidateableObjectsForCollector();
      l.add(name);
      l.add(gruppen);
      l.add(obsolete);
      return l;
   }

   public GUID getId()
   {
      return id;
   }

   public VString getName()
   {
      return name;
   }
   
   @Override
   public String toString()
   {
      return Lehrgang.class.getSimpleName() + "; " + getName().getValue() + "; " + getId();
   }
   
   public Rule getRule()
   {
      return rule;
   }
   
   public void setRule(Rule rule)
   {
      this.rule = rule;
   }
   
   /**
    * Equality and hashCode both depend only on the GUID, which createDummy may overwrite.
    */
   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
      {
         return true;
      }
      else if (obj instanceof Lehrgang)
      {
         Lehrgang l = (Lehrgang) obj;
         return l.getId().equals(getId());
      }
      return false;
   }
   
   @Override
   public int hashCode()
   {
      return getId().hashCode();
   }

   public VString getGruppen()
   {
      return gruppen;
   }
   
   /**
    * Splits on ";" and needs an exact, case-sensitive match with no trimming: "A;B" contains "B"
    * but not " B". A null value returns false without splitting.
    */
   public boolean isInGroup(String group)
   {
      boolean result = false;
      if (gruppen.isNotNull())
      {
         List<String> l = Arrays.asList(gruppen.getValue().split(";"));
         result = l.contains(group);
      }
      return result;
   }
   
   /**
    * Plain String order of the names. A missing name counts as empty, so it sorts first.
    */
   @Override
   public int compareTo(Lehrgang o)
   {
      String name = getName().getValue();
      String other = o.getName().getValue();
      return (name == null ? "" : name).compareTo(other == null ? "" : other);
   }

   /**
    * A null or whitespace-only value is replaced outright, otherwise the group is appended after
    * ";": "A" plus "B" gives "A;B". Duplicates are not checked, so adding "A" twice yields "A;A".
    */
   public void addGroup(String group)
   {
      String groups = gruppen.getValue();
      if (groups == null || groups.trim().length() == 0)
         groups = group;
      else
         groups += ";" + group;
      gruppen.setValue(groups);
   }

   /**
    * The dummy shares the given GUID, so it equals and hashes like the real course with that id;
    * it is also marked deleted and has no name or rule.
    */
   public static Lehrgang createDummy(GUID id)
   {
      Lehrgang dummy = new Lehrgang();
      dummy.id = id;
      dummy.setDeleted(true);
      return dummy;
   }
   
   public VBoolean getObsolete()
   {
      return obsolete;
   }
   
}
