/*
 * Represents a rank with a name of up to 100 characters and an optional Rule, identified by its
 * GUID for equals and hashCode. Only the name is handed to validation. The rule links one rank to
 * conditions that DienstgradRule can follow from rank to rank.
 */
package de.bramezo.verein.dienstgrad;

import de.bramezo.util.GUID;
import de.bramezo.util.HasId;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.HasVName;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.objects.VString;
import de.bramezo.verein.rules.Rule;

import java.util.List;

public class Dienstgrad extends AbstractValidateableObjectContainer implements Comparable<Dienstgrad>, HasVName, HasId<GUID>
{
   private static final long serialVersionUID = 2476291318883572324L;

   private GUID id = new GUID();
   private VString name = new VString(100);
   /**
    * Optional; DienstgradRule.checkForCycle follows this link onward and stops at a rank whose
    * rule is null.
    */
   private Rule rule;
   
   @Override
   public List<ValidateableObject<?>> getValidateableObjectsForCollector()
   {
      List<ValidateableObject<?>> list = super.getValidateableObjectsForCollector();
      list.add(name);
      return list;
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
      return Dienstgrad.class.getSimpleName() + "; " + getName().getValue() + "; " + getId();
   }

   public Rule getRule() {
      return rule;
   }
   
   public void setRule(Rule rule)
   {
      this.rule = rule;
   }
   
   @Override
   public boolean equals(Object obj)
   {
      if(this == obj)
         return true;
      boolean ret = false;
      if(obj instanceof Dienstgrad)
      {
         ret = ((Dienstgrad) obj).getId().equals(getId());
      }
      return ret;
   }
   
   @Override
   public int hashCode()
   {
      return getId().hashCode();
   }
   
   @Override
   public int compareTo(Dienstgrad dienstgrad)
   {
      // Orders by name only, which is not consistent with equals. A missing name counts as empty.
      String name = getName().getValue();
      String other = dienstgrad.getName().getValue();
      return (name == null ? "" : name).compareTo(other == null ? "" : other);
   }
   
   /**
    * Builds a placeholder flagged as deleted that carries only the given id, so it equals any real
    * Dienstgrad with that id while having no name of its own.
    */
   public static Dienstgrad createDummy(GUID id)
   {
      Dienstgrad dienstgrad = new Dienstgrad();
      dienstgrad.id = id;
      dienstgrad.setDeleted(true);
      return dienstgrad;
   }
}
