package de.bramezo.verein;

import de.bramezo.application.keywords.AbstractKeywordReplacer;
import de.bramezo.authentication.SessionManager;
import de.bramezo.log.Log;
import de.bramezo.util.Time;
import de.bramezo.validation.objects.VDate;
import de.bramezo.verein.banking.BeitragsArt;
import de.bramezo.verein.banking.BeitragsErweiterung;
import de.bramezo.verein.banking.Zahlweise;
import de.bramezo.verein.dienst.Dienst;
import de.bramezo.verein.dienst.Dienstart;
import de.bramezo.verein.dienst.Zielgruppe;
import de.bramezo.verein.dienstgrad.DienstgradErweiterung;
import de.bramezo.verein.dienstgrad.DienstgradVerleihung;
import de.bramezo.verein.ehrung.EhrungErweiterung;
import de.bramezo.verein.ehrung.EhrungVerleihung;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.geraet.Pruefung;
import de.bramezo.verein.geraet.PruefungsErweiterung;
import de.bramezo.verein.geraet.PruefungsTyp;
import de.bramezo.verein.lehrgang.LehrgangsErweiterung;
import de.bramezo.verein.lehrgang.LehrgangsTeilnahme;
import de.bramezo.verein.objects.Familienstand;
import de.bramezo.verein.objects.Geschlecht;
import de.bramezo.verein.objects.Gruppe;
import de.bramezo.verein.objects.Status;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Maps upper-cased placeholder keys to display strings for members, devices and duties, falling
 * back to club-level fields.
 */
public class KeywordReplacer extends AbstractKeywordReplacer
{
    private static final Log LOG = Log.getLogger(KeywordReplacer.class);
    private Verein verein;

    @Override
    public String replace(String string, Object object)
    {
        String ret = null;
        // Keys are matched in upper case only, so placeholders are case-insensitive. The suffix
        // after LEHRGANG_DATUM_ and similar prefixes is upper-cased too, which is why those names
        // are compared with equalsIgnoreCase.
        string = string.toUpperCase();
        if (object instanceof Mitglied)
        {
            ret = getMitgliedsString(string, (Mitglied) object);
        }
        else if (object instanceof Geraet)
        {
            ret = getDeviceString(string, (Geraet) object);
        }
        else if (object instanceof Dienst)
        {
            ret = getDienstString(string, (Dienst) object);
        }

        // A null from the object-specific lookup, whether the key is unknown there or the value is
        // unset, falls back to the club fields. A key unknown to both yields null.
        if (ret == null)
        {
            // nichts zu Hause? Dann wird's wohl ein Vereinsfeld sein!
            ret = getVereinsString(string, verein);
        }
        return ret;
    }

    /**
     * The data string is ignored. The object must be a Verein, otherwise the cast throws, and it
     * is the source for all club-field fallbacks.
     */
    @Override
    public void setData(String data, Object object)
    {
        verein = (Verein) object;
    }

    /**
     * Resolves duty placeholders. Unlike the other lookups there is no catch here, so exceptions
     * reach the caller.
     */
    public String getDienstString(String string, Dienst dienst)
    {
        String ret = null;
        if (string.equals("VOM"))
        {
            Date v = (Date) dienst.getDatum().getValue();
            ret = format(v);
        }
        else if (string.equals("BEGINN"))
        {
            // Unset times are shown as "" rather than null, so they never reach the club-field
            // fallback.
            Time v = (Time) dienst.getBeginn().getValue();
            ret = "";
            if (v != null)
                ret = v.toString();
        }
        else if (string.equals("EINSATZSTELLE_AN"))
        {
            Time v = (Time) dienst.getEinsatzStelleAn().getValue();
            ret = "";
            if (v != null)
                ret = v.toString();
        }
        else if (string.equals("EINSATZSTELLE_AB"))
        {
            Time v = (Time) dienst.getEinsatzStelleAb().getValue();
            ret = "";
            if (v != null)
                ret = v.toString();
        }
        else if (string.equals("ALARM"))
        {
            Time v = (Time) dienst.getAlarm().getValue();
            ret = "";
            if (v != null)
                ret = v.toString();
        }
        else if (string.equals("ENDE"))
        {
            Time v = (Time) dienst.getEnde().getValue();
            ret = "";
            if (v != null)
                ret = v.toString();
        }
        else if (string.equals("DIENSTART"))
        {
            if (dienst.getDienstart().isNotNull())
            {
                ret = (String) ((Dienstart) dienst.getDienstart().getValue()).getName().getValue();
            }
            else
            {
                ret = "";
            }
        }
        else if (string.equals("DIENST_FUER"))
        {
            // Unlike DIENSTART there is no "" default here. Without a target group the result is
            // null and replace falls back to the club fields.
            if (dienst.getZielgruppe().isNotNull())
            {
                ret = (String) ((Zielgruppe) dienst.getZielgruppe().getValue()).getName().getValue();
            }
        }
        else if (string.equals("EINSATZLEITER"))
        {
            ret = (String) dienst.getLeitung().getValue();
        }
        else if (string.equals("MASCHINIST"))
        {
            ret = (String) dienst.getMaschinist().getValue();
        }
        else if (string.equals("GERAETE"))
        {
            // Designations are joined with ", ", then the trailing ", " is removed. For example
            // two devices A and B give "A, B", and an empty or missing list gives "".
            ret = "";
            List<Geraet> geraetList = dienst.getGeraete().getValue();
            if (geraetList != null)
            {
                for (int i = 0; i < geraetList.size(); i++)
                {
                    Geraet glist = geraetList.get(i);
                    ret += (String) glist.getBezeichnung().getValue() + ", ";
                }
                if (ret.length() > 2)
                    ret = ret.substring(0, ret.length() - 2);

            }
        }
        else if (string.equals("TEILNEHMER"))
        {
            // Member names are joined the same way as the device list, and an empty or missing
            // list gives "".
            ret = "";
            List<Mitglied> mitgliederList = dienst.getTeilnehmer().getValue();
            if (mitgliederList != null)
            {
                for (int i = 0; i < mitgliederList.size(); i++)
                {
                    Mitglied mitglied = mitgliederList.get(i);
                    ret += mitglied.getName() + ", ";
                }
                if (ret.length() > 2)
                    ret = ret.substring(0, ret.length() - 2);

            }
        }
        else if (string.equals("SONSTIGES_GERAET"))
        {
            ret = (String) dienst.getSonstigesGeraet().getValue();
            // Both an unset value and an empty text show "Keins".
            if (ret == null || ret.length() == 0)
                ret = "Keins";
        }
        else if (string.equals("ABLAUF"))
        {
            ret = (String) dienst.getAblauf().getValue();
        }
        return ret;
    }


    /**
     * Resolves club-level keys: the club name and the chairperson's and secretary's name and
     * address.
     */
    public String getVereinsString(String string, Verein verein)
    {
        String ret = null;
        try
        {
            if (string.equals("VEREINSNAME"))
            {
                ret = (String) verein.getName().getValue();
            }
            else if (string.equals("V_NAME") && verein.getVorsitzender().isNotNull())
            {
                ret = ((Mitglied) verein.getVorsitzender().getValue()).getName();
            }
            else if (string.equals("V_STRASSE") && verein.getVorsitzender().isNotNull())
            {
                ret = (String) ((Mitglied) verein.getVorsitzender().getValue()).getStrasse().getValue();
            }
            else if (string.equals("V_PLZ_ORT") && verein.getVorsitzender().isNotNull())
            {
                // Postcode and town are joined by one space.
                ret = (String) ((Mitglied) verein.getVorsitzender().getValue()).getPlz().getValue() + " "
                        + (String) ((Mitglied) verein.getVorsitzender().getValue()).getOrt().getValue();
            }
            else if (string.equals("V_ORT") && verein.getVorsitzender().isNotNull())
            {
                ret = (String) ((Mitglied) verein.getVorsitzender().getValue()).getOrt().getValue();
            }
            else if (string.equals("V_PLZ") && verein.getVorsitzender().isNotNull())
            {
                ret = (String) ((Mitglied) verein.getVorsitzender().getValue()).getPlz().getValue();
            }
            else if (string.equals("S_NAME") && verein.getSchriftfuehrer().isNotNull())
            {
                ret = ((Mitglied) verein.getSchriftfuehrer().getValue()).getName();
            }
            else if (string.equals("S_STRASSE") && verein.getSchriftfuehrer().isNotNull())
            {
                ret = (String) ((Mitglied) verein.getSchriftfuehrer().getValue()).getStrasse().getValue();
            }
            else if (string.equals("S_PLZ_ORT") && verein.getSchriftfuehrer().isNotNull())
            {
                ret = (String) ((Mitglied) verein.getSchriftfuehrer().getValue()).getPlz().getValue() + " "
                        + (String) ((Mitglied) verein.getSchriftfuehrer().getValue()).getOrt().getValue();
            }
        }
        catch (Exception e)
        {
            Log.getRootLogger().debug(e);
        }
        return ret;
    }

    /**
     * Resolves device placeholders. Unknown keys give null.
     */
    public String getDeviceString(String string, Geraet device)
    {
        String ret = null;
        try
        {
            if (string.equals("BEZEICHNUNG"))
            {
                ret = (String) device.getBezeichnung().getValue();
            }
            else if (string.equals("TYP"))
            {
                ret = (String) device.getTyp().getValue();
            }
            else if (string.equals("HERSTELLER"))
            {
                ret = (String) device.getHersteller().getValue();
            }
            else if (string.equals("AUSMUSTERUNG"))
            {
                ret = toString(device.getAusmusterung());
            }
            else if (string.equals("BESCHAFFUNG"))
            {
                ret = toString(device.getBeschaffung());
            }
            else if (string.equals("INVENTARNUMMER"))
            {
                ret = (String) device.getInventarnummer().getValue();
            }
            else if (string.equals("KOMMENTAR"))
            {
                ret = (String) device.getKommentar().getValue();
            }
            else if (string.equals("LIEFERANT"))
            {
                ret = (String) device.getLieferant().getValue();
            }
            else if (string.equals("STANDORT"))
            {
                ret = (String) device.getAblageort().getValue();
            }
            else if (string.equals("HERSTELLUNG"))
            {
                ret = toString(device.getHerstellungsdatum());
            }
            else if (string.equals("KAUFPREIS"))
            {
                // An unset price is printed as "0", not left empty.
                ret = device.getPreis().isNull() ? "0" : "" + device.getPreis().getValue();
            }
            else if (string.equals("MONATLICH"))
            {
                ret = device.getMonatlich().isNull() ? "0" : "" + device.getMonatlich().getValue();
            }
            else if (string.equals("AUSGABEDATUM"))
            {
                ret = toString(device.getAusgabedatum());
            }
            else if (string.equals("MENGE"))
            {
                ret = "" + (String) device.getMenge().getValue();
            }
            else if (string.equals("GROESSE"))
            {
                ret = "" + (String) device.getGroesse().getValue();
            }
            else if (string.equals("LEBENSDAUER"))
            {
                // The stored value is taken as a number of months, e.g. 24 becomes "24 Monate".
                ret = device.getLebensdauer().isNull() ? "" : device.getLebensdauer().getValue() + " Monate";
            }
            else if (string.equals("AUSGEGEBEN_AN") && device.getMitglied().isNotNull())
            {
                ret = "" + ((Mitglied) device.getMitglied().getValue()).getName();
            }
            else if (string.equals("PRUEFUNGEN"))
            {
                ret = "";
                PruefungsErweiterung erweiterung = device.getErweiterung(PruefungsErweiterung.class);
                DateFormat df = DateFormat.getDateInstance();
                // Each test type becomes its name, plus the date of its last test in parentheses
                // when that date is set. Types are joined with ", ".
                for (int i = 0; i < device.getPruefungsTypen().size(); i++)
                {
                    if (i > 0)
                        ret += ", ";
                    PruefungsTyp typ = (PruefungsTyp) device.getPruefungsTypen().get(i);
                    if (typ != null)
                    {
                        ret += (String) typ.getName().getValue();
                        Pruefung p = erweiterung.getLastProbe(typ);
                        if (p.getTermin().isNotNull())
                            ret += " (" + df.format((Date) p.getTermin().getValue()) + ")";
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.getRootLogger().debug(e);
        }
        return ret;
    }

    /**
     * Unset dates become "". Set ones use the default locale's date format.
     */
    private static String toString(VDate date)
    {
        DateFormat df = DateFormat.getDateInstance();
        if (date.isNull())
            return "";
        return df.format((Date) date.getValue());
    }

    /**
     * Resolves member placeholders, including the course, rank and honour extensions. The banking
     * extension is used only with read permission.
     */
    public static String getMitgliedsString(String string, Mitglied mitglied)
    {
        BeitragsErweiterung erweiterung = null;
        // Without the banking permission erweiterung stays null, so every banking key below skips
        // its branch and ends as null instead of showing account data.
        if (SessionManager.isAccessAllowed(Constants.READ_BANKING_PERMISSION))
            erweiterung = mitglied.getErweiterung(BeitragsErweiterung.class);
        LehrgangsErweiterung le = mitglied.getErweiterung(LehrgangsErweiterung.class);
        DienstgradErweiterung dge = mitglied.getErweiterung(DienstgradErweiterung.class);
        EhrungErweiterung ehre = mitglied.getErweiterung(EhrungErweiterung.class);
        String ret = null;
        try
        {
            // This is a separate if, not part of the else-if chain below. "NAME" matches none of
            // the later keys, so its value survives.
            if (string.equals("NAME") && mitglied != null)
            {
                ret = mitglied.getName();
            }

            if (string.equals("VORNAME"))
            {
                ret = (String) mitglied.getVorname().getValue();
            }
            else if (string.equals("NACHNAME"))
            {
                ret = (String) mitglied.getNachname().getValue();
            }
            else if (string.equals("GEBURTSNAME"))
            {
                ret = (String) mitglied.getGeburtsname().getValue();
            }
            else if (string.equals("GEBURTSDATUM"))
            {
                ret = toString(mitglied.getGeburtsdatum());
            }
            else if (string.equals("GEBURTSORT"))
            {
                ret = (String) mitglied.getGeburtsort().getValue();
            }
            else if (string.equals("STRASSE"))
            {
                ret = (String) mitglied.getStrasse().getValue();
            }
            else if (string.equals("FAMILIENSTAND"))
            {
                ret = mitglied.getFamilienstand().getValue() != null ? ((Familienstand) mitglied
                        .getFamilienstand().getValue()).getName() : "";
            }
            else if (string.equals("WOHNORT"))
            {
                ret = (String) mitglied.getOrt().getValue();
            }
            else if (string.equals("PLZ"))
            {
                ret = (String) mitglied.getPlz().getValue();
            }
            else if (string.equals("TEL_PRIVAT"))
            {
                ret = (String) mitglied.getTelefon().getValue();
            }
            else if (string.equals("TEL_DIENSTLICH"))
            {
                ret = (String) mitglied.getTelefonDienstlich().getValue();
            }
            else if (string.equals("TEL_HANDY"))
            {
                ret = (String) mitglied.getMobilTelefon().getValue();
            }
            else if (string.equals("EMAIL"))
            {
                ret = (String) mitglied.getEmail().getValue();
            }
            else if (string.equals("KLASSE_B"))
            {
                ret = toString(mitglied.getKlasseB());
            }
            else if (string.equals("KLASSE_C"))
            {
                ret = toString(mitglied.getKlasseC());
            }
            else if (string.equals("KLASSE_C1"))
            {
                ret = toString(mitglied.getKlasseC1());
            }
            else if (string.equals("KLASSE_CE"))
            {
                ret = toString(mitglied.getKlasseCE());
            }
            else if (string.equals("KLASSE_FEUERWEHR"))
            {
                ret = toString(mitglied.getKlasseFeuerwehr());
            }
            else if (string.equals("KLASSE_BE"))
            {
                ret = toString(mitglied.getKlasseBE());
            }
            else if (string.equals("AUSTRITT"))
            {
                ret = toString(mitglied.getAustrittsdatum());
            }
            else if (string.equals("EINTRITT"))
            {
                ret = toString(mitglied.getEintrittsdatum());
            }
            else if (string.equals("BERUF"))
            {
                ret = (String) mitglied.getBeruf().getValue();
            }
            else if (string.equals("FAX_DIENSTLICH"))
            {
                ret = (String) mitglied.getFaxDienstlich().getValue();
            }
            else if (string.equals("FAX_PRIVAT"))
            {
                ret = (String) mitglied.getFax().getValue();
            }
            else if (string.equals("GESCHLECHT"))
            {
                if (mitglied.getGeschlecht().isNull())
                    ret = "";
                else
                    ret = ((Geschlecht) mitglied.getGeschlecht().getValue()).getName();
            }
            else if (string.equals("HOCHZEITSDATUM"))
            {
                ret = toString(mitglied.getHochzeitsdatum());
            }
            else if (string.equals("AUSRUESTUNGSNUMMER"))
            {
                ret = (String) mitglied.getGeraetenummer().getValue();
            }
            else if (string.equals("KOMMENTAR"))
            {
                ret = (String) mitglied.getKommentar().getValue();
            }
            else if (erweiterung != null && string.equals("BANKBEZEICHNUNG"))
            {
                ret = (String) erweiterung.getLastschrift().getBankName().getValue();
            }
            else if (erweiterung != null && string.equals("BEITRAGSART"))
            {
                BeitragsArt beitrag = (BeitragsArt) erweiterung.getBeitragsArt().getValue();
                ret = beitrag != null ? (String) beitrag.getBeitragsart().getValue() : "";
            }
            else if (erweiterung != null && string.equals("BANKLEITZAHL"))
            {
                ret = (String) erweiterung.getLastschrift().getBankCode().getValue();
            }
            else if (erweiterung != null && string.equals("KONTOINHABER"))
            {
                // Falls back to the member's own name when no separate account owner is entered.
                if (erweiterung.getLastschrift().getAccountOwner().isNotEmpty())
                    ret = (String) erweiterung.getLastschrift().getAccountOwner().getValue();
                else
                    ret = mitglied.getName();
            }
            else if (erweiterung != null && string.equals("KONTONUMMER"))
            {
                ret = (String) erweiterung.getLastschrift().getNumber().getValue();
            }
            else if (erweiterung != null && string.equals("IBAN"))
            {
                ret = (String) erweiterung.getLastschrift().getIBAN().getValue();
            }
            else if (erweiterung != null && string.equals("BIC"))
            {
                ret = (String) erweiterung.getLastschrift().getBIC().getValue();
            }
            else if (string.equals("MITGLIEDSNUMMER"))
            {
                ret = "" + (String) mitglied.getMitgliedsnummer().getValue();
            }
            else if (string.equals("UEBERNAHME"))
            {
                ret = toString(mitglied.getUebernahme());
            }
            else if (string.equals("EINTRITT_JUGEND"))
            {
                // Only members with a takeover date get a youth entry date. Otherwise the result
                // is null.
                if (mitglied.getUebernahme().isNotNull())
                    ret = toString(mitglied.getEintrittsdatum());
            }
            else if (string.equals("EINTRITT_AKTIV"))
            {
                // The active entry is the takeover date when one exists, otherwise the ordinary
                // entry date.
                if (mitglied.getUebernahme().isNotNull())
                    ret = toString(mitglied.getUebernahme());
                else
                    ret = toString(mitglied.getEintrittsdatum());
            }
            else if (erweiterung != null && string.equals("VERWENDUNGSZWECK"))
            {
                ret = (String) erweiterung.getLastschrift().getDesignatedUse().getValue();
            }
            else if (erweiterung != null && string.equals("ZAHLUNGSART"))
            {
                // An unset payment method yields "".
                Zahlweise z = (Zahlweise) erweiterung.getZahlweise().getValue();
                ret = z != null ? z.getName() : "";
            }
            else if (string.equals("ZUSATZADRESSE"))
                ret = (String) mitglied.getZusatzadresse().getValue();
            else if (string.equals("STATUS"))
            {
                Status status = (Status) mitglied.getStatus().getValue();
                // Missing status or group yields a visible placeholder text instead of an empty
                // field.
                ret = status != null ? (String) status.getName().getValue() : "Kein Status gesetzt!";
            }
            else if (string.equals("GRUPPE"))
            {
                Gruppe gruppe = (Gruppe) mitglied.getGruppe().getValue();
                ret = gruppe != null ? (String) gruppe.getName().getValue() : "Keine Gruppe!";
            }
            else if (string.startsWith("LEHRGANG_DATUM_"))
            {
                // The course name is everything after the prefix, e.g. "LEHRGANG_DATUM_X" looks up
                // course "X". Only passed courses count. If several match, the last one in the
                // list wins, and no match gives "".
                String lehrgangsname = string.substring("LEHRGANG_DATUM_".length());
                ret = "";
                for (int i = 0; i < le.getLehrgangsteilnahmen().size(); i++)
                {
                    LehrgangsTeilnahme t = (LehrgangsTeilnahme) le.getLehrgangsteilnahmen().get(i);
                    if (t == null || !t.getBestanden().isTrue())
                        continue;
                    if (lehrgangsname.equalsIgnoreCase((String) t.getLehrgang().getName().getValue()))
                    {
                        DateFormat df = DateFormat.getDateInstance();
                        String date = "";
                        if (t.getDatum().isNotNull())
                            date = df.format((Date) t.getDatum().getValue());
                        ret = date;
                    }
                }
            }
            else if (string.startsWith("DIENSTGRAD_DATUM_"))
            {
                // Same lookup as for courses, but every award counts because there is no passed
                // flag. The last match wins and no match gives "".
                String dienstgradname = string.substring("DIENSTGRAD_DATUM_".length());
                ret = "";
                for (int i = 0; i < dge.getDienstgradVerleihungen().size(); i++)
                {
                    DienstgradVerleihung t = (DienstgradVerleihung) dge.getDienstgradVerleihungen().get(i);
                    if (t == null)
                        continue;
                    if (dienstgradname.equalsIgnoreCase((String) t.getDienstgrad().getName().getValue()))
                    {
                        DateFormat df = DateFormat.getDateInstance();
                        String date = "";
                        if (t.getDatum().isNotNull())
                            date = df.format((Date) t.getDatum().getValue());
                        ret = date;
                    }
                }
            }
            else if (string.startsWith("EHRUNG_DATUM_"))
            {
                // Same as the rank lookup: the last matching honour wins and no match gives "".
                String ehrungsname = string.substring("EHRUNG_DATUM_".length());
                ret = "";
                for (int i = 0; i < ehre.getEhrungVerleihungen().size(); i++)
                {
                    EhrungVerleihung t = (EhrungVerleihung) ehre.getEhrungVerleihungen().get(i);
                    if (t == null)
                        continue;
                    if (ehrungsname.equalsIgnoreCase((String) t.getEhrung().getName().getValue()))
                    {
                        DateFormat df = DateFormat.getDateInstance();
                        String date = "";
                        if (t.getDatum().isNotNull())
                            date = df.format((Date) t.getDatum().getValue());
                        ret = date;
                    }
                }
            }
            else if (string.equals("LEHRGAENGE"))
            {
                ret = "";
                for (int i = 0; i < le.getLehrgangsteilnahmen().size(); i++)
                {
                    LehrgangsTeilnahme t = (LehrgangsTeilnahme) le.getLehrgangsteilnahmen().get(i);
                    if (t == null || !t.getBestanden().isTrue())
                        continue;
                    DateFormat df = DateFormat.getDateInstance();
                    String date = "";
                    if (t.getDatum().isNotNull())
                        date = df.format((Date) t.getDatum().getValue());
                    // Entries are built as "name=date ; ". The final three-character " ; " is cut
                    // below, giving e.g. "A=d1 ; B=d2". With no passed course the result is "".
                    ret += (String) t.getLehrgang().getName().getValue() + "=" + date + " ; ";
                }
                if (ret.length() > 3)
                    ret = ret.substring(0, ret.length() - 3);
            }
            else if (string.equals("DIENSTGRADE"))
            {
                ret = "";
                for (int i = 0; i < dge.getDienstgradVerleihungen().size(); i++)
                {
                    DienstgradVerleihung t = (DienstgradVerleihung) dge.getDienstgradVerleihungen().get(i);
                    if (t == null)
                        continue;
                    DateFormat df = DateFormat.getDateInstance();
                    String date = "";
                    if (t.getDatum().isNotNull())
                        date = df.format((Date) t.getDatum().getValue());
                    // Same "name=date ; " format as the course list, and the trailing separator is
                    // stripped below.
                    ret += (String) t.getDienstgrad().getName().getValue() + "=" + date + " ; ";
                }
                if (ret.length() > 3)
                    ret = ret.substring(0, ret.length() - 3);
            }
            else if (string.equals("DIENSTGRAD"))
            {
                ret = "";
                DienstgradVerleihung spaetesterDieng = null;
                for (int i = 0; i < dge.getDienstgradVerleihungen().size(); i++)
                {
                    DienstgradVerleihung t = (DienstgradVerleihung) dge.getDienstgradVerleihungen().get(i);
                    if (t == null)
                        continue;
                    else
                    {
                        if (spaetesterDieng == null)
                            spaetesterDieng = t;
                        else
                        {
                            // Keeps the award with the latest date; on equal dates the earlier
                            // entry in the list stays. A missing date on either compared award
                            // throws, and the catch below then leaves ret as "".
                            if (((Date) spaetesterDieng.getDatum().getValue()).before((Date) t.getDatum().getValue()))
                                spaetesterDieng = t;
                        }
                    }
                }
                if (spaetesterDieng != null)
                    ret = (String) spaetesterDieng.getDienstgrad().getName().getValue();
            }
            else if (string.equals("EHRUNGEN"))
            {
                ret = "";
                for (int i = 0; i < ehre.getEhrungVerleihungen().size(); i++)
                {
                    EhrungVerleihung t = (EhrungVerleihung) ehre.getEhrungVerleihungen().get(i);
                    if (t == null)
                        continue;
                    DateFormat df = DateFormat.getDateInstance();
                    String date = "";
                    if (t.getDatum().isNotNull())
                        date = df.format((Date) t.getDatum().getValue());
                    // Same "name=date ; " format, and the trailing separator is stripped below.
                    ret += (String) t.getEhrung().getName().getValue() + "=" + date + " ; ";
                }
                if (ret.length() > 3)
                    ret = ret.substring(0, ret.length() - 3);
            }
        }
        catch (Exception e)
        {
            LOG.error(e);
        }
        return ret;
    }
}
