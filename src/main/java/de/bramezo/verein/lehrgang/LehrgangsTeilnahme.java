/*
 * Records one member's attendance of a course: a date, a grade and a passed flag. It also holds
 * references to the owning extension and to the course, neither of which is validated. The default
 * plausibilities bound the date between the member's birth date and the time of the call. That
 * step reaches the member through the extension, so the extension must be set first.
 */
package de.bramezo.verein.lehrgang;

import de.bramezo.util.GUID;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.ExcludeFromCollectingValidateables;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.objects.VBoolean;
import de.bramezo.validation.objects.VDate;
import de.bramezo.validation.objects.VDouble;
import de.bramezo.validation.plausibilities.DateVsDatePlausibility;
import de.bramezo.verein.Localize;

import java.util.GregorianCalendar;
import java.util.List;

public class LehrgangsTeilnahme extends AbstractValidateableObjectContainer
{
   private GUID id = new GUID();
   
   private VDate datum = new VDate();
   private VDouble note = new VDouble();
   private VBoolean bestanden = new VBoolean();
   
   /**
    * Set by LehrgangsErweiterung.add; needed by addDefaultPlausibilities and by nothing else in
    * this class.
    */
   @ExcludeFromCollectingValidateables
   private LehrgangsErweiterung erweiterung;
   
   /**
    * Set from outside through setLehrgang; toString dereferences it, so it must not be null there.
    */
   @ExcludeFromCollectingValidateables
   private Lehrgang lehrgang;
   
   public VDate getDatum()
   {
      return datum;
   }

   /**
    * Keeps the base defaults, then adds two date checks. A NullPointerException occurs if
    * erweiterung or its member is missing.
    */
   public void addDefaultPlausibilities()
   {
      super.addDefaultPlausibilities();
      // Captures the time of this call, so the BEFORE check compares against that moment and not
      // against later runs.
      GregorianCalendar c = new GregorianCalendar();
      //Datum darf nicht in der Zukunft liegen
      
      new DateVsDatePlausibility(datum, c.getTime(), DateVsDatePlausibility.Type.BEFORE, true, Localize.getString("date.future.text"));
      // The member's birth date is read once here; a later change to it is not reflected in this
      // plausibility.
      new DateVsDatePlausibility(datum, erweiterung.getMitglied().getGeburtsdatum().getValue(), DateVsDatePlausibility.Type.AFTER, true, Localize.getString("date.beforeBirth.text"));
   }
   
   
   
   /**
    * Collects date, grade and passed flag; the two references are excluded.
    */
   @Override
   public List<ValidateableObject<?>> getValidateableObjectsForCollector()
   {
      List<ValidateableObject<?>> l = super.getValidateableObjectsForCollector();
      l.add(datum);
      l.add(note);
      l.add(bestanden);
      return l;
   }

   public VDouble getNote()
   {
      return note;
   }
   
   public Lehrgang getLehrgang()
   {
      return lehrgang;
   }

   public void setLehrgang(Lehrgang lehrgang)
   {
      this.lehrgang = lehrgang;
   }

   public VBoolean getBestanden()
   {
      return bestanden;
   }
   
   public LehrgangsErweiterung getErweiterung()
   {
      return erweiterung;
   }

   public void setErweiterung(LehrgangsErweiterung erweiterung)
   {
      this.erweiterung = erweiterung;
   }
   
   @Override
   public String toString()
   {
      // Throws NullPointerException when no course is set.
      return lehrgang.getName().getValue() + "; " + getDatum().getValue() + "; " + getBestanden().getValue();
   }
}
