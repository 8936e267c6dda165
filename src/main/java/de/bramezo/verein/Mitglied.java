/*
 * Keeps one club member's data as validated value wrappers, one per field, inside a container of
 * the validation framework. getValidateableObjectsForCollector lists these wrappers.
 * getValidateableObjectContainersForCollector adds any attached MitgliedsErweiterung objects as
 * further containers. addDefaultPlausibilities registers name, required-value and date-order rules
 * on the wrappers, then asks each extension to add its own. Equality and hashing rest on the GUID
 * alone, while ordering goes by surname and first name. The extension list is transient, so after
 * deserialization it starts out null and getErweiterungen recreates it empty.
 */
package de.bramezo.verein;

import de.bramezo.util.GUID;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidateableObjectContainer;
import de.bramezo.validation.ValidationResult.ValidationResultType;
import de.bramezo.validation.objects.VDate;
import de.bramezo.validation.objects.VInteger;
import de.bramezo.validation.objects.VString;
import de.bramezo.validation.plausibilities.DateVsDatePlausibility;
import de.bramezo.validation.plausibilities.DateVsDatePlausibility.Type;
import de.bramezo.validation.plausibilities.MinLengthPlausibility;
import de.bramezo.validation.plausibilities.NotNullPlausibility;
import de.bramezo.validation.plausibilities.TrimPlausibility;
import de.bramezo.verein.objects.VFamilienstand;
import de.bramezo.verein.objects.VFunktion;
import de.bramezo.verein.objects.VGeschlecht;
import de.bramezo.verein.objects.VGruppe;
import de.bramezo.verein.objects.VStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * equals looks only at the id and compareTo only at the names, so two members with different ids
 * but the same surname and first name compare as 0 while not being equal; this matters in sorted
 * sets and maps.
 */
public class Mitglied extends AbstractValidateableObjectContainer implements Comparable<Mitglied>
{
    private static final long serialVersionUID = -7593796795587062047L;

    /**
     * Created anew for each instance and never reassigned by code here; equals, hashCode and
     * toString all depend on it.
     */
    private GUID id = new GUID();

    private VString vorname = new VString(100, "");

    private VString nachname = new VString(100, "");

    private VString geburtsname = new VString(100, "");

    private VString title = new VString(20, "");

    private VString geburtsort = new VString(100, "");

    private VDate geburtsdatum = new VDate();

    private VDate hochzeitsdatum = new VDate();

    private VDate eintrittsdatum = new VDate();

    private VDate austrittsdatum = new VDate();

    private VDate verstorbenAm = new VDate();

    private VDate klasseB = new VDate();

    private VDate klasseBE = new VDate();

    private VDate klasseC = new VDate();

    private VDate klasseC1 = new VDate();

    private VDate klasseCE = new VDate();

    private VDate klasseFeuerwehr = new VDate();

    private VDate fuehrerscheinAblauf = new VDate();

    private VString fuehrerscheinNummer = new VString(20, "");
    
    private VString fuehrerscheinBehoerde = new VString(50, "");

    private VDate uebernahme = new VDate();

    private VString strasse = new VString(200, "");

    private VString plz = new VString(10, "");

    private VString ort = new VString(100, "");

    private VString land = new VString(30, "");

    private VString telefon = new VString(50, "");

    private VString mobilTelefon = new VString(50, "");

    private VString telefonDienstlich = new VString(50, "");

    private VString fax = new VString(50, "");

    private VString faxDienstlich = new VString(50, "");

    private VString email = new VString(200, "");

    private VString mitgliedsnummer = new VString(10, "");

    private VString geraetenummer = new VString(10, "");

    private VString beruf = new VString(100, "");

    private VString zusatzadresse = new VString(100, "");

    private VString kommentar = new VString(1000, "");

    private VGeschlecht geschlecht = new VGeschlecht();

    private VStatus status = new VStatus();

    private VGruppe gruppe = new VGruppe();

    private VFunktion funktion1 = new VFunktion();

    private VFunktion funktion2 = new VFunktion();

    private VDate letzteWahlFunktion1 = new VDate();

    private VDate letzteWahlFunktion2 = new VDate();

    private VDate eintrittHeimatVerein = new VDate();

    private VDate austrittHeimatVerein = new VDate();

    private VInteger anrechenbareMonate = new VInteger(0, 1000);

    private VString nameHeimatVerein = new VString(100, "");

    private VFamilienstand familienstand = new VFamilienstand();

    /**
     * Marked transient, so Java serialization does not write it and it is null after an instance
     * is read back; getErweiterungen and the loop in getValidateableObjectContainersForCollector
     * allow for that null.
     */
    private transient List<MitgliedsErweiterung> erweiterungen = new ArrayList<MitgliedsErweiterung>();

    /**
     * Sets the value of each object returned by getValidateableObjects to null and then flags the
     * member as deleted. With keepNames true, the vorname and nachname wrappers keep their values
     * while all others are cleared; with keepNames false, all are cleared.
     */
    public void delete(boolean keepNames)
    {
        List<ValidateableObject> validateableObjects = getValidateableObjects();
        for (int i = 0; i < validateableObjects.size(); i++)
        {
            ValidateableObject<?> validateableObject = validateableObjects.get(i);
            // Matches the kept wrappers by reference against the very objects the getters return;
            // the condition reduces to clearing unless keepNames is true and the object is one of
            // the two name wrappers.
            if (keepNames && validateableObject != getVorname() && validateableObject != getNachname()
                    || !keepNames)
            {
                validateableObject.setValue(null);
            }
        }
        // Set after clearing; from then on getName returns the localized deleted text instead of
        // the names, even when keepNames preserved them.
        setDeleted(true);
    }

    /**
     * Extends the superclass containers with each loaded extension, so these are reached as nested
     * containers. The extensions are appended whatever value checkErweiterungen has, and the null
     * check covers the transient list after deserialization.
     */
    @Override
    public List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean checkErweiterungen)
    {
        List<ValidateableObjectContainer> vocs = super.getValidateableObjectContainersForCollector(checkErweiterungen);
        for (int i = 0; erweiterungen != null && i < erweiterungen.size(); i++)
        {
            vocs.add(erweiterungen.get(i));
        }
        return vocs;
    }

    /**
     * Appends the member's own wrappers to the superclass list in a fixed order; every wrapper
     * field declared here is included, while id and the extension list are not. A field added to
     * this class becomes part of this list only once it is appended here as well.
     */
    @Override
    public List<ValidateableObject<?>> getValidateableObjectsForCollector()
    {
        List<ValidateableObject<?>> vos = super.getValidateableObjectsForCollector();
        vos.add(vorname);
        vos.add(nachname);
        vos.add(geburtsname);
        vos.add(title);
        vos.add(geburtsort);
        vos.add(geburtsdatum);
        vos.add(hochzeitsdatum);
        vos.add(eintrittsdatum);
        vos.add(austrittsdatum);
        vos.add(verstorbenAm);
        vos.add(klasseB);
        vos.add(klasseBE);
        vos.add(klasseC);
        vos.add(klasseC1);
        vos.add(klasseCE);
        vos.add(klasseFeuerwehr);
        vos.add(fuehrerscheinAblauf);
        vos.add(fuehrerscheinNummer);
        vos.add(fuehrerscheinBehoerde);
        vos.add(uebernahme);
        vos.add(strasse);
        vos.add(plz);
        vos.add(ort);
        vos.add(land);
        vos.add(telefon);
        vos.add(mobilTelefon);
        vos.add(telefonDienstlich);
        vos.add(fax);
        vos.add(faxDienstlich);
        vos.add(email);
        vos.add(mitgliedsnummer);
        vos.add(geraetenummer);
        vos.add(beruf);
        vos.add(zusatzadresse);
        vos.add(kommentar);
        vos.add(geschlecht);
        vos.add(status);
        vos.add(gruppe);
        vos.add(funktion1);
        vos.add(funktion2);
        vos.add(letzteWahlFunktion1);
        vos.add(letzteWahlFunktion2);
        vos.add(familienstand);
        vos.add(eintrittHeimatVerein);
        vos.add(austrittHeimatVerein);
        vos.add(anrechenbareMonate);
        vos.add(nameHeimatVerein);
        return vos;
    }

    /**
     * Builds the rule objects by constructor only and keeps no reference to them, so whatever link
     * they form to the passed wrappers is made inside those constructors. The rules come in
     * groups: name length and trimming, required birth date and status, dates not in the future,
     * later events after birth and entry, and entry and birth dates after a lower bound.
     */
    @Override
    public void addDefaultPlausibilities()
    {
        super.addDefaultPlausibilities();
        new MinLengthPlausibility(vorname, 2, Localize.getString("vorname.minlength.text"));
        new MinLengthPlausibility(nachname, 2, Localize.getString("nachname.minlength.text"));
        new TrimPlausibility(nachname, Localize.getString("nachname.leerzeichen.text"));
        new TrimPlausibility(vorname, Localize.getString("vorname.leerzeichen.text"));
        new NotNullPlausibility(geburtsdatum, Localize.getString("geburtsdatum.null.text"));
        new NotNullPlausibility(status, Localize.getString("status.null.text"));
        // Builds the lower bound of 1 January 1900 (month 0 is January in Calendar). Only year,
        // month and day are set, so the time of day is that of the moment this method runs: run at
        // 14:30, it gives 1900-01-01 14:30.
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(Calendar.YEAR, 1900);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        Date minDate = cal.getTime();
        // Taken once and shared by all checks below, so now is the instant the rules were
        // registered, not the instant a later validation runs; a member validated the next day is
        // still compared against this earlier time.
        Date now = new Date();
        // The birth date uses BEFORE_EQUAL and is built without the boolean flag that the other
        // future-date checks pass.
        new DateVsDatePlausibility(geburtsdatum, now, Type.BEFORE_EQUAL, Localize.getString("date.future.text"));
        new DateVsDatePlausibility(hochzeitsdatum, now, Type.BEFORE, true, Localize.getString("date.future.text"));
        new DateVsDatePlausibility(eintrittsdatum, now, Type.BEFORE, true, Localize.getString("date.future.text"));
        new DateVsDatePlausibility(austrittsdatum, now, Type.BEFORE, true, Localize.getString("date.future.text"));
        new DateVsDatePlausibility(verstorbenAm, now, Type.BEFORE, true, Localize.getString("date.future.text"));
        new DateVsDatePlausibility(letzteWahlFunktion1, now, Type.BEFORE, true, Localize.getString("date.future.text"));
        new DateVsDatePlausibility(letzteWahlFunktion2, now, Type.BEFORE, true, Localize.getString("date.future.text"));
        new DateVsDatePlausibility(klasseB, now, Type.BEFORE, true, Localize.getString("date.future.text"));
        new DateVsDatePlausibility(klasseBE, now, Type.BEFORE, true, Localize.getString("date.future.text"));
        new DateVsDatePlausibility(klasseC, now, Type.BEFORE, true, Localize.getString("date.future.text"));
        new DateVsDatePlausibility(klasseC1, now, Type.BEFORE, true, Localize.getString("date.future.text"));
        new DateVsDatePlausibility(klasseCE, now, Type.BEFORE, true, Localize.getString("date.future.text"));
        new DateVsDatePlausibility(klasseFeuerwehr, now, Type.BEFORE, true, Localize.getString("date.future.text"));
        new DateVsDatePlausibility(uebernahme, now, Type.BEFORE, true, Localize.getString("date.future.text"));
        // Reversed direction: the licence expiry must lie after now, and a violation is reported
        // as a WARNING, whereas the calls above name no result type.
        new DateVsDatePlausibility(fuehrerscheinAblauf, now, Type.AFTER, true,
                Localize.getString("fuehrerschein.abgelaufen.text"), ValidationResultType.WARNING);
        new DateVsDatePlausibility(eintrittHeimatVerein, now, Type.BEFORE, true,
                Localize.getString("date.future.text"));


        // Birth date is the first argument and each later event the second, with Type.BEFORE and
        // ERROR: hochzeitsdatum, verstorbenAm, eintrittsdatum, austrittsdatum and uebernahme must
        // each come after geburtsdatum.
        new DateVsDatePlausibility(geburtsdatum, hochzeitsdatum, Type.BEFORE, true,
                Localize.getString("date.beforeBirth.text"), ValidationResultType.ERROR);
        new DateVsDatePlausibility(geburtsdatum, verstorbenAm, Type.BEFORE, true,
                Localize.getString("date.beforeBirth.text"), ValidationResultType.ERROR);
        new DateVsDatePlausibility(geburtsdatum, eintrittsdatum, Type.BEFORE, true,
                Localize.getString("date.beforeBirth.text"), ValidationResultType.ERROR);
        new DateVsDatePlausibility(geburtsdatum, austrittsdatum, Type.BEFORE, true,
                Localize.getString("date.beforeBirth.text"), ValidationResultType.ERROR);
        new DateVsDatePlausibility(geburtsdatum, uebernahme, Type.BEFORE, true,
                Localize.getString("date.beforeBirth.text"), ValidationResultType.ERROR);

        // Same pattern with the entry date: the last election dates for funktion1 and funktion2
        // must come after eintrittsdatum.
        new DateVsDatePlausibility(eintrittsdatum, letzteWahlFunktion1, Type.BEFORE, true,
                Localize.getString("date.beforeEintritt.text"), ValidationResultType.ERROR);
        new DateVsDatePlausibility(eintrittsdatum, letzteWahlFunktion2, Type.BEFORE, true,
                Localize.getString("date.beforeEintritt.text"), ValidationResultType.ERROR);

        // AFTER against the 1900 bound rejects entry and birth dates that lie before minDate.
        new DateVsDatePlausibility(eintrittsdatum, minDate, Type.AFTER, true, Localize.getString("date.past.text"));
        new DateVsDatePlausibility(geburtsdatum, minDate, Type.AFTER, true, Localize.getString("date.past.text"));

        // Calls getErweiterungen for the loop bound so the list exists even after deserialization,
        // then reads the field directly; each extension adds its rules after the member's own.
        for (int i = 0; i < getErweiterungen().size(); i++)
        {
            MitgliedsErweiterung mitgliedsErweiterung = erweiterungen.get(i);
            mitgliedsErweiterung.addDefaultPlausibilities();
        }
    }

    /**
     * Any Mitglied, including a subclass instance, equals this one when the GUIDs are equal; field
     * values are not compared.
     */
    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if (obj instanceof Mitglied)
        {
            Mitglied object = (Mitglied) obj;
            return object.getId().equals(getId());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same GUID that equals compares, keeping the two consistent.
        return getId().hashCode();
    }

    public GUID getId()
    {
        return id;
    }

    /**
     * Returns the wrapper itself rather than its value, so callers read and change the first name
     * through this object; delete compares against this same reference.
     */
    public VString getVorname()
    {
        return vorname;
    }

    public VString getNachname()
    {
        return nachname;
    }

    /**
     * Returns the localized deleted text for a deleted member. Otherwise it joins first name and
     * surname with a space and prefixes the title when that is not empty: title Dr., vorname Anna
     * and nachname Berg give Dr. Anna Berg, and without a title Anna Berg.
     */
    public String getName()
    {
        if (isDeleted())
        {
            return Localize.getString("Mitglied.deleted.text");
        }
        String name = vorname.getValue() + " " + nachname.getValue();
        if(getTitle().isNotEmpty())
            name = getTitle().getValue() + " " + name;
        return name;
    }

    /**
     * Treats an empty list as extensions not yet loaded and throws IllegalStateException, so a
     * member whose list is empty always gets this exception. Otherwise it scans all extensions and
     * returns the one whose runtime class is exactly clazz, or null when none matches. A subclass
     * of clazz does not match, and with two matches the later one wins.
     */
    @SuppressWarnings("unchecked")
    public <X extends MitgliedsErweiterung> X getErweiterung(Class<X> clazz)
    {
        MitgliedsErweiterung erweiterung = null;
        if (erweiterungen.size() == 0)
        {
            throw new IllegalStateException("Erweiterungen sind nicht geladen");
        }
        for (int i = 0; i < erweiterungen.size(); i++)
        {
            MitgliedsErweiterung ext = erweiterungen.get(i);
            if (ext.getClass().equals(clazz))
            {
                erweiterung = ext;
            }
        }
        return (X) erweiterung;
    }

    public VDate getGeburtsdatum()
    {
        return geburtsdatum;
    }

    public VDate getEintrittsdatum()
    {
        return eintrittsdatum;
    }

    public VDate getAustrittsdatum()
    {
        return austrittsdatum;
    }

    public VString getStrasse()
    {
        return strasse;
    }

    public VString getPlz()
    {
        return plz;
    }

    public VString getOrt()
    {
        return ort;
    }

    public VString getGeburtsort()
    {
        return geburtsort;
    }

    public VDate getHochzeitsdatum()
    {
        return hochzeitsdatum;
    }

    public VString getTelefon()
    {
        return telefon;
    }

    public VString getMobilTelefon()
    {
        return mobilTelefon;
    }

    public VString getTelefonDienstlich()
    {
        return telefonDienstlich;
    }

    public VString getFax()
    {
        return fax;
    }

    public VString getEmail()
    {
        return email;
    }

    public VString getMitgliedsnummer()
    {
        return mitgliedsnummer;
    }

    public VString getBeruf()
    {
        return beruf;
    }

    public VGeschlecht getGeschlecht()
    {
        return geschlecht;
    }

    public VFamilienstand getFamilienstand()
    {
        return familienstand;
    }

    /**
     * Recreates an empty list when the transient field is null, as after deserialization, and
     * returns the live list, so adding to it attaches extensions to this member.
     */
    public List<MitgliedsErweiterung> getErweiterungen()
    {
        if (erweiterungen == null)
        {
            erweiterungen = new ArrayList<MitgliedsErweiterung>();
        }
        return erweiterungen;
    }

    public VString getGeraetenummer()
    {
        return geraetenummer;
    }

    @Override
    public String toString()
    {
        // Unlike getName, this shows first and last name followed by the GUID in parentheses and
        // ignores both the title and the deleted flag.
        return "" + vorname.getValue() + " " + nachname.getValue() + " (" + getId().toString() + ")";
    }

    public VString getZusatzadresse()
    {
        return zusatzadresse;
    }

    public VString getFaxDienstlich()
    {
        return faxDienstlich;
    }

    public VDate getVerstorbenAm()
    {
        return verstorbenAm;
    }

    public VString getKommentar()
    {
        return kommentar;
    }

    public VStatus getStatus()
    {
        return status;
    }

    public VGruppe getGruppe()
    {
        return gruppe;
    }

    public VDate getKlasseB()
    {
        return klasseB;
    }

    public VDate getKlasseBE()
    {
        return klasseBE;
    }

    public VDate getKlasseC()
    {
        return klasseC;
    }

    public VDate getKlasseC1()
    {
        return klasseC1;
    }

    public VDate getKlasseCE()
    {
        return klasseCE;
    }

    public VDate getKlasseFeuerwehr()
    {
        return klasseFeuerwehr;
    }

    public VDate getFuehrerscheinAblauf()
    {
        return fuehrerscheinAblauf;
    }

    public VDate getUebernahme()
    {
        return uebernahme;
    }

    public VString getTitle()
    {
        return title;
    }

    public VFunktion getFunktion1()
    {
        return funktion1;
    }

    public VFunktion getFunktion2()
    {
        return funktion2;
    }

    public VDate getLetzteWahlFunktion1()
    {
        return letzteWahlFunktion1;
    }

    public VDate getLetzteWahlFunktion2()
    {
        return letzteWahlFunktion2;
    }

    /**
     * Compares surname and first name glued together without a separator using String.compareTo,
     * so the order is by character code and case-sensitive. Berg plus Anna gives BergAnna and
     * Bergmann plus Otto gives BergmannOtto; at the fifth character A (65) is below m (109), so
     * Berg Anna sorts first. Berg Zoe (BergZoe) also sorts before Bergmann Anna, since Z (90) is
     * below m.
     */
    @Override
    public int compareTo(Mitglied mitglied)
    {
        return (nachname.getValue() + vorname.getValue()).compareTo(mitglied.getNachname()
                .getValue() + mitglied.getVorname().getValue());
    }

    public VString getFuehrerscheinNummer()
    {
        return fuehrerscheinNummer;
    }

    public VString getFuehrerscheinBehoerde()
    {
        return fuehrerscheinBehoerde;
    }

    public VDate getEintrittHeimatVerein()
    {
        return eintrittHeimatVerein;
    }

    public VString getNameHeimatVerein()
    {
        return nameHeimatVerein;
    }

    public VDate getAustrittHeimatVerein()
    {
        return austrittHeimatVerein;
    }

    public VInteger getAnrechenbareMonate()
    {
        return anrechenbareMonate;
    }

    public VString getGeburtsname()
    {
        return geburtsname;
    }
    
    public VString getLand()
    {
        return land;
    }

    /**
     * Holds string constants whose values spell this class's property names: one per wrapper
     * field, plus id, deleted and erweiterungen. A renamed field needs its constant changed by
     * hand, since nothing here ties the two together.
     */
    public interface Properties
    {
        public static final String ID = "id";

        public static final String DELETED = "deleted";

        public static final String VORNAME = "vorname";

        public static final String NACHNAME = "nachname";

        public static final String GEBURTSNAME = "geburtsname";

        public static final String TITLE = "title";

        public static final String GEBURTSORT = "geburtsort";

        public static final String GEBURTSDATUM = "geburtsdatum";

        public static final String HOCHZEITSDATUM = "hochzeitsdatum";

        public static final String EINTRITTSDATUM = "eintrittsdatum";

        public static final String AUSTRITTSDATUM = "austrittsdatum";

        public static final String VERSTORBENAM = "verstorbenAm";

        public static final String KLASSEB = "klasseB";

        public static final String KLASSEBE = "klasseBE";

        public static final String KLASSEC = "klasseC";

        public static final String KLASSEC1 = "klasseC1";

        public static final String KLASSECE = "klasseCE";

        public static final String KLASSEFEUERWEHR = "klasseFeuerwehr";

        public static final String FUEHRERSCHEINABLAUF = "fuehrerscheinAblauf";
        
        public static final String FUEHRERSCHEINNUMMER = "fuehrerscheinNummer";

        public static final String FUEHRERSCHEINBEHOERDE = "fuehrerscheinBehoerde";

        public static final String UEBERNAHME = "uebernahme";

        public static final String STRASSE = "strasse";

        public static final String PLZ = "plz";

        public static final String ORT = "ort";

        public static final String LAND = "land";

        public static final String TELEFON = "telefon";

        public static final String MOBILTELEFON = "mobilTelefon";

        public static final String TELEFONDIENSTLICH = "telefonDienstlich";

        public static final String FAX = "fax";

        public static final String FAXDIENSTLICH = "faxDienstlich";

        public static final String EMAIL = "email";

        public static final String MITGLIEDSNUMMER = "mitgliedsnummer";

        public static final String GERAETENUMMER = "geraetenummer";

        public static final String BERUF = "beruf";

        public static final String ZUSATZADRESSE = "zusatzadresse";

        public static final String KOMMENTAR = "kommentar";

        public static final String GESCHLECHT = "geschlecht";

        public static final String STATUS = "status";

        public static final String GRUPPE = "gruppe";

        public static final String FUNKTION1 = "funktion1";

        public static final String FUNKTION2 = "funktion2";

        public static final String LETZTEWAHLFUNKTION1 = "letzteWahlFunktion1";

        public static final String LETZTEWAHLFUNKTION2 = "letzteWahlFunktion2";

        public static final String EINTRITTHEIMATVEREIN = "eintrittHeimatVerein";

        public static final String AUSTRITTHEIMATVEREIN = "austrittHeimatVerein";

        public static final String ANRECHENBAREMONATE = "anrechenbareMonate";

        public static final String NAMEHEIMATVEREIN = "nameHeimatVerein";

        public static final String FAMILIENSTAND = "familienstand";

        public static final String ERWEITERUNGEN = "erweiterungen";

    }
}
