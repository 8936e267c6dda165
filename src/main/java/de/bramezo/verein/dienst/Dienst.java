/*
 * Models one duty record as a container of validatable fields (date, times, texts, target group,
 * kind, participants, equipment) plus a transient list of DienstErweiterung add-ons. Validation
 * reaches the fields through getValidateableObjectsForCollector and the add-ons through
 * getValidateableObjectContainersForCollector, while addDefaultPlausibilities attaches the
 * required-field and no-future-date checks. Add-ons must be put into the list from
 * getErweiterungen before getErweiterung is called. Identity rests on the generated GUID alone, so
 * equals and hashCode ignore all field values.
 */
package de.bramezo.verein.dienst;

import de.bramezo.util.GUID;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.ExcludeFromCollectingValidateables;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidateableObjectContainer;
import de.bramezo.validation.objects.VDate;
import de.bramezo.validation.objects.VList;
import de.bramezo.validation.objects.VString;
import de.bramezo.validation.objects.VTime;
import de.bramezo.validation.plausibilities.DateVsDatePlausibility;
import de.bramezo.validation.plausibilities.NotNullPlausibility;
import de.bramezo.verein.Localize;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.geraet.Geraet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Dienst extends AbstractValidateableObjectContainer
{
   private static final long serialVersionUID = 7625091890713948318L;

   /**
    * Created once per instance and never reassigned here, so the hash code stays stable while a
    * Dienst sits in a hash set.
    */
   private GUID id = new GUID();
   @ExcludeFromCollectingValidateables
   private VDienstart dienstart = new VDienstart();
   private VDate datum = new VDate();
   @ExcludeFromCollectingValidateables
   private VList<Mitglied> teilnehmer = new VList<Mitglied>();
   @ExcludeFromCollectingValidateables
   private VList<Geraet> geraete = new VList<Geraet>();
   private VTime beginn = new VTime();
   private VTime alarm = new VTime();
   private VTime ende = new VTime();
   private VTime einsatzStelleAn = new VTime();
   private VTime einsatzStelleAb = new VTime();
   private VString sonstigesGeraet = new VString(200, "");
   private VString ablauf = new VString(1000, "");
   private VString leitung = new VString(50, "");
   private VString maschinist = new VString(50, "");
   @ExcludeFromCollectingValidateables
   private VZielgruppe zielgruppe = new VZielgruppe();
   /**
    * Transient, so Java serialization skips it and it is null after deserialization;
    * getErweiterungen and the container collector both handle that null.
    */
   private transient List<DienstErweiterung> erweiterungen = new ArrayList<DienstErweiterung>();
   
   public void addDefaultPlausibilities()
   {
      // Taken once, so the future check compares datum against the moment this method runs, not
      // the moment validation happens.
      Date date  = new Date();
      // Among the times only beginn and ende get a not-null check; alarm, einsatzStelleAn and
      // einsatzStelleAb get none here.
      new NotNullPlausibility(beginn, Localize.getString("beginn.notnull.text"));
      new NotNullPlausibility(ende, Localize.getString("ende.notnull.text"));
      new NotNullPlausibility(datum, Localize.getString("datum.notnull.text"));
      new NotNullPlausibility(zielgruppe, Localize.getString("zielgruppe.notnull.text"));
      new NotNullPlausibility(dienstart, Localize.getString("dienstart.notnull.text"));
      new DateVsDatePlausibility(datum, date, DateVsDatePlausibility.Type.BEFORE, true, Localize.getString("date.future.text"));
   }
   
   @Override
   public List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean recursive)
   {
      List<ValidateableObjectContainer> list = super.getValidateableObjectContainersForCollector(recursive);
      // The null test ends the loop at once when the transient list was not restored; otherwise
      // each add-on is offered to the collector as a nested container.
      for(int i = 0; erweiterungen != null && i < erweiterungen.size(); i++)
      {
         list.add(erweiterungen.get(i));
      }
      return list;
   }
   
   @Override
   public List<ValidateableObject<?>> getValidateableObjectsForCollector()
   {
      List<ValidateableObject<?>> list = super.getValidateableObjectsForCollector();
      // Lists every field by hand, including dienstart, zielgruppe, teilnehmer and geraete, which
      // carry the exclusion annotation; id and erweiterungen are not listed.
      list.add(datum);
      list.add(beginn);
      list.add(alarm);
      list.add(ende);
      list.add(sonstigesGeraet);
      list.add(ablauf);
      list.add(leitung);
      list.add(dienstart);
      list.add(zielgruppe);
      list.add(teilnehmer);
      list.add(geraete);
      list.add(maschinist);
      list.add(einsatzStelleAn);
      list.add(einsatzStelleAb);
      return list;
   }
   
   @SuppressWarnings("unchecked")
   public <X extends DienstErweiterung> X getErweiterung(Class<X> erweiterungsClazz)
   {
      DienstErweiterung ret = null;
      // An empty list is read as the add-ons not being loaded, so the caller gets an
      // IllegalStateException instead of null.
      if(erweiterungen.size() == 0)
      {
         throw new IllegalStateException("Erweiterungen sind nicht geladen");
      }
      for(int i = 0; i < erweiterungen.size(); i++)
      {
         DienstErweiterung erweiterung = erweiterungen.get(i);
         // Exact class match: an instance of a subclass of erweiterungsClazz is not returned. With
         // several matches the last one wins; with none the result is null.
         if(erweiterung.getClass().equals(erweiterungsClazz))
         {
            ret = erweiterung;
         }
      }
      // The cast holds because the matched object's class equals erweiterungsClazz.
      return (X) ret;
   }
   
   public VDienstart getDienstart()
   {
      return dienstart;
   }
   
   public VDate getDatum()
   {
      return datum;
   }
   
   public GUID getId()
   {
      return id;
   }
   
   public VList<Mitglied> getTeilnehmer()
   {
      return teilnehmer;
   }

   public VList<Geraet> getGeraete()
   {
      return geraete;
   }

   public VZielgruppe getZielgruppe()
   {
      return zielgruppe;
   }

   public VTime getBeginn()
   {
      return beginn;
   }

   public VTime getAlarm()
   {
      return alarm;
   }

   public VTime getEnde()
   {
      return ende;
   }

   public VString getSonstigesGeraet()
   {
      return sonstigesGeraet;
   }

   public VString getAblauf()
   {
      return ablauf;
   }

   public VString getLeitung()
   {
      return leitung;
   }

   public VString getMaschinist()
   {
      return maschinist;
   }

   /**
    * Recreates the list when the transient field came back null and returns the live list, so
    * callers add add-ons straight into it.
    */
   public List<DienstErweiterung> getErweiterungen()
   {
      if (erweiterungen == null)
      {
         erweiterungen = new ArrayList<DienstErweiterung>();
      }
      return erweiterungen;
   }

   @Override
   public String toString()
   {
      // Uses the raw date value, so an unset date prints as "Dienst: null".
      return "Dienst: " + getDatum().getValue();
   }

   public VTime getEinsatzStelleAn() {
      return einsatzStelleAn;
   }

   public VTime getEinsatzStelleAb() {
      return einsatzStelleAb;
   }
   
   @Override
   public boolean equals(Object obj)
   {
      boolean ret = obj == this;
      if(ret == false && obj instanceof Dienst)
      {
         ret = id.equals(((Dienst) obj).id);
      }
      return ret;
   }
   
   @Override
   public int hashCode()
   {
      return id.hashCode();
   }
   
   /**
    * Each constant equals the name of the field it stands for, for example DATUM is "datum".
    */
   public interface Properties extends AbstractValidateableObjectContainer.Properties
   {
      String ID = "id";
      String DIENSTART = "dienstart";
      String DATUM = "datum";
      String TEILNEHMER = "teilnehmer";
      String GERAETE = "geraete";
      String BEGINN = "beginn";
      String ALARM = "alarm";
      String ENDE = "ende";
      String EINSATZSTELLEAN = "einsatzStelleAn";
      String EINSATZSTELLEAB = "einsatzStelleAb";
      String SONSTIGESGERAET = "sonstigesGeraet";
      String ABLAUF = "ablauf";
      String LEITUNG = "leitung";
      String MASCHINIST = "maschinist";
      String ZIELGRUPPE = "zielgruppe";
      String ERWEITERUNGEN = "erweiterungen";
   }
}
