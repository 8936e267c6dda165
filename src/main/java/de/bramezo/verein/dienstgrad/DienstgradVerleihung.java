/*
 * Records that a rank was awarded on a date, linked to the rank and to the member add-on holding
 * it. Only datum goes to validation; both links carry the exclusion annotation.
 * addDefaultPlausibilities needs the erweiterung link set, which DienstgradErweiterung.add does,
 * and toString needs dienstgrad set.
 */
package de.bramezo.verein.dienstgrad;

import de.bramezo.util.GUID;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.ExcludeFromCollectingValidateables;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.objects.VDate;
import de.bramezo.validation.plausibilities.DateVsDatePlausibility;
import de.bramezo.verein.Localize;

import java.util.GregorianCalendar;
import java.util.List;

public class DienstgradVerleihung extends AbstractValidateableObjectContainer
{
   private GUID id = new GUID();
   private VDate datum = new VDate();
   @ExcludeFromCollectingValidateables
   private DienstgradErweiterung erweiterung;
   @ExcludeFromCollectingValidateables
   private Dienstgrad dienstgrad;

   @Override
   public void addDefaultPlausibilities()
   {
      super.addDefaultPlausibilities();
      // The current moment is taken once here, so the no-future check compares against the time
      // this method runs.
      GregorianCalendar calendar = new GregorianCalendar();
      new DateVsDatePlausibility(datum, calendar.getTime(), DateVsDatePlausibility.Type.BEFORE, true, Localize.getString("date.future.text"));
      // Bounds the award date from below by the member's birth date, read through erweiterung and
      // its member at this call.
      new DateVsDatePlausibility(datum, erweiterung.getMitglied().getGeburtsdatum().getValue(), DateVsDatePlausibility.Type.AFTER, true, Localize.getString("date.beforeBirth.text"));
   }
   
   public List<ValidateableObject<?>> getValidateableObjectsForCollector()
   {
      List<ValidateableObject<?>> list = super.getValidateableObjectsForCollector();
      list.add(datum);
      return list;
   }
   
   public VDate getDatum()
   {
      return datum;
   }
   
   public Dienstgrad getDienstgrad()
   {
      return dienstgrad;
   }
   
   public void setDienstgrad(Dienstgrad dienstgrad)
   {
      this.dienstgrad = dienstgrad;
   }

   public DienstgradErweiterung getErweiterung()
   {
      return erweiterung;
   }
   
   public void setErweiterung(DienstgradErweiterung erweiterung)
   {
      this.erweiterung = erweiterung;
   }
   
   @Override
   public String toString()
   {
      // The date prints as its raw value, so an unset date shows as "null".
      return dienstgrad.getName().getValue() + "; " + datum.getValue();
   }
}
