/*
 * Turns an upper-cased keyword into display text taken from a Mitglied, Geraet or Dienst object,
 * or from the Verein held since the last setData call. replace picks one getter by the runtime
 * type of the object. If that getter returns null, replace asks getVereinsString instead, so
 * setData has to run first for club keywords to resolve. A null result from replace means no
 * getter produced a value. The member, device and club getters catch their own exceptions and
 * return whatever ret held at that moment, while getDienstString lets exceptions reach the caller.
 */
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
import de.bramezo.verein.objects.Gruppe;
import de.bramezo.verein.objects.Status;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class KeywordReplacer extends AbstractKeywordReplacer
{
    /**
     * Used only by getMitgliedsString, which logs what it catches at error level; the device and
     * club getters log to the root logger at debug level instead.
     */
    private static final Log LOG = Log.getLogger(KeywordReplacer.class);
    /**
     * Stays null until setData runs; replace passes it to getVereinsString, whose catch turns the
     * resulting NullPointerException into a null result for club keywords.
     */
    private Verein verein;

    /**
     * A null keyword throws here before any dispatch. Example: ("vorname", someMitglied) becomes
     * "VORNAME" and yields the first-name value, while ("VEREINSNAME", someMitglied) gets null
     * from getMitgliedsString and is answered by getVereinsString.
     */
    @Override
    public String replace(String string, Object object)
    {
        String ret = null;
        // Every getter compares against upper-case literals, so callers may pass keywords in any
        // case.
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

        // Null covers both an unknown keyword and a known keyword whose value is null, so both
        // reach the club lookup; an empty string from a getter stops the fallback.
        if (ret == null)
        {
            // nichts zu Hause? Dann wird's wohl ein Vereinsfeld sein!
            ret = getVereinsString(string, verein);
        }
        return ret;
    }

    @Override
    public void setData(String data, Object object)
    {
        // The data argument is ignored; a non-Verein object throws ClassCastException, and null is
        // stored as is.
        verein = (Verein) object;
    }

    /**
     * Not wrapped in try/catch, so a missing Dienstart name or a null list element throws straight
     * out of replace. Time keywords give "" when unset, while EINSATZLEITER, MASCHINIST and ABLAUF
     * return the raw value, which may be null and then falls through to the club lookup.
     */
    public String getDienstString(String string, Dienst dienst)
    {
        String ret = null;
        if (string.equals("VOM"))
        {
            // Formatting goes through the inherited format method, so this is the only date
            // keyword here that does not use the static toString helper.
            Date v = dienst.getDatum().getValue();
            ret = format(v);
        }
        else if (string.equals("BEGINN"))
        {
            Time v = dienst.getBeginn().getValue();
            // Starting from "" keeps an unset time from returning null, which would send replace
            // on to the club lookup.
            ret = "";
            if (v != null)
                ret = v.toString();
        }
        else if (string.equals("EINSATZSTELLE_AN"))
        {
            Time v = dienst.getEinsatzStelleAn().getValue();
            ret = "";
            if (v != null)
                ret = v.toString();
        }
        else if (string.equals("EINSATZSTELLE_AB"))
        {
            Time v = dienst.getEinsatzStelleAb().getValue();
            ret = "";
            if (v != null)
                ret = v.toString();
        }
        else if (string.equals("ALARM"))
        {
            Time v = dienst.getAlarm().getValue();
            ret = "";
            if (v != null)
                ret = v.toString();
        }
        else if (string.equals("ENDE"))
        {
            Time v = dienst.getEnde().getValue();
            ret = "";
            if (v != null)
                ret = v.toString();
        }
        else if (string.equals("DIENSTART"))
        {
            if (dienst.getDienstart().isNotNull())
            {
                ret = dienst.getDienstart().getValue().getName().getValue();
            }
            else
            {
                ret = "";
            }
        }
        else if (string.equals("DIENST_FUER"))
        {
            // No else branch: without a target group ret stays null and replace tries the club
            // keywords.
            if (dienst.getZielgruppe().isNotNull())
            {
                ret = dienst.getZielgruppe().getValue().getName().getValue();
            }
        }
        else if (string.equals("EINSATZLEITER"))
        {
            ret = dienst.getLeitung().getValue();
        }
        else if (string.equals("MASCHINIST"))
        {
            ret = dienst.getMaschinist().getValue();
        }
        else if (string.equals("GERAETE"))
        {
            // Each name is followed by ", " and the last two characters are cut afterwards; for
            // devices A and B this builds "A, B, " (length 6) and trims it to "A, B". An empty
            // list leaves "".
            ret = "";
            List<Geraet> geraetList = dienst.getGeraete().getValue();
            if (geraetList != null)
            {
                for (int i = 0; i < geraetList.size(); i++)
                {
                    Geraet geraet = geraetList.get(i);
                    ret += geraet.getBezeichnung().getValue() + ", ";
                }
                if (ret.length() > 2)
                    ret = ret.substring(0, ret.length() - 2);

            }
        }
        else if (string.equals("TEILNEHMER"))
        {
            ret = "";
            // Same join as GERAETE, but using the full name from getName of each Mitglied.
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
            ret = dienst.getSonstigesGeraet().getValue();
            // Both a null and an empty value are shown as "Keins".
            if (ret == null || ret.length() == 0)
                ret = "Keins";
        }
        else if (string.equals("ABLAUF"))
        {
            ret = dienst.getAblauf().getValue();
        }
        return ret;
    }


    /**
     * Keywords starting with V_ read from getVorsitzender and those starting with S_ from
     * getSchriftfuehrer. When the person is unset, the && makes that branch false, so the chain
     * runs on and ret stays null. Only a matching keyword touches verein, so a null verein throws
     * inside the try, is logged at debug level and yields null.
     */
    public String getVereinsString(String string, Verein verein)
    {
        String ret = null;
        try
        {
            if (string.equals("VEREINSNAME"))
            {
                ret = verein.getName().getValue();
            }
            else if (string.equals("V_NAME") && verein.getVorsitzender().isNotNull())
            {
                ret = verein.getVorsitzender().getValue().getName();
            }
            else if (string.equals("V_STRASSE") && verein.getVorsitzender().isNotNull())
            {
                ret = verein.getVorsitzender().getValue().getStrasse().getValue();
            }
            else if (string.equals("V_PLZ_ORT") && verein.getVorsitzender().isNotNull())
            {
                // String concatenation writes the text null in place of a missing postcode or
                // place, e.g. "12345 null".
                ret = verein.getVorsitzender().getValue().getPlz().getValue() + " "
                        + verein.getVorsitzender().getValue().getOrt().getValue();
            }
            else if (string.equals("V_ORT") && verein.getVorsitzender().isNotNull())
            {
                ret = verein.getVorsitzender().getValue().getOrt().getValue();
            }
            else if (string.equals("V_PLZ") && verein.getVorsitzender().isNotNull())
            {
                ret = verein.getVorsitzender().getValue().getPlz().getValue();
            }
            else if (string.equals("S_NAME") && verein.getSchriftfuehrer().isNotNull())
            {
                ret = verein.getSchriftfuehrer().getValue().getName();
            }
            else if (string.equals("S_STRASSE") && verein.getSchriftfuehrer().isNotNull())
            {
                ret = verein.getSchriftfuehrer().getValue().getStrasse().getValue();
            }
            else if (string.equals("S_PLZ_ORT") && verein.getSchriftfuehrer().isNotNull())
            {
                ret = verein.getSchriftfuehrer().getValue().getPlz().getValue() + " "
                        + verein.getSchriftfuehrer().getValue().getOrt().getValue();
            }
        }
        catch (Exception e)
        {
            Log.getRootLogger().debug(e);
        }
        return ret;
    }

    /**
     * Exceptions are logged at debug level and the method returns whatever ret held when they
     * occurred. For PRUEFUNGEN that can be a partly built list.
     */
    public String getDeviceString(String string, Geraet device)
    {
        String ret = null;
        try
        {
            if (string.equals("BEZEICHNUNG"))
            {
                ret = device.getBezeichnung().getValue();
            }
            else if (string.equals("TYP"))
            {
                ret = device.getTyp().getValue();
            }
            else if (string.equals("HERSTELLER"))
            {
                ret = device.getHersteller().getValue();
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
                ret = device.getInventarnummer().getValue();
            }
            else if (string.equals("KOMMENTAR"))
            {
                ret = device.getKommentar().getValue();
            }
            else if (string.equals("LIEFERANT"))
            {
                ret = device.getLieferant().getValue();
            }
            else if (string.equals("STANDORT"))
            {
                ret = device.getAblageort().getValue();
            }
            else if (string.equals("HERSTELLUNG"))
            {
                ret = toString(device.getHerstellungsdatum());
            }
            else if (string.equals("KAUFPREIS"))
            {
                // An unset price is shown as "0" rather than empty; MONATLICH below does the same.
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
                // Concatenating with "" turns an unset value into the text null, here and for
                // GROESSE.
                ret = "" + device.getMenge().getValue();
            }
            else if (string.equals("GROESSE"))
            {
                ret = "" + device.getGroesse().getValue();
            }
            else if (string.equals("LEBENSDAUER"))
            {
                // Appends the unit to the stored count, e.g. 24 becomes "24 Monate"; an unset
                // value gives "".
                ret = device.getLebensdauer().isNull() ? "" : device.getLebensdauer().getValue() + " Monate";
            }
            else if (string.equals("AUSGEGEBEN_AN") && device.getMitglied().isNotNull())
            {
                ret = "" + device.getMitglied().getValue().getName();
            }
            else if (string.equals("PRUEFUNGEN"))
            {
                ret = "";
                // For each PruefungsTyp in order, this appends its name and, if the last Pruefung
                // that the extension reports for it has a date, that date in parentheses, e.g.
                // "TypA (01.02.2020), TypB". A null extension or a null result from getLastProbe
                // throws, and the catch returns the entries built so far.
                PruefungsErweiterung erweiterung = device.getErweiterung(PruefungsErweiterung.class);
                // getDateInstance uses the default locale and the default date style, as the
                // toString helper below does.
                DateFormat df = DateFormat.getDateInstance();
                for (int i = 0; i < device.getPruefungsTypen().size(); i++)
                {
                    // The separator depends only on the index, so a null type still adds ", " with
                    // no name after it.
                    if (i > 0)
                        ret += ", ";
                    PruefungsTyp typ = device.getPruefungsTypen().get(i);
                    if (typ != null)
                    {
                        ret += typ.getName().getValue();
                        Pruefung p = erweiterung.getLastProbe(typ);
                        if (p.getTermin().isNotNull())
                            ret += " (" + df.format(p.getTermin().getValue()) + ")";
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
     * An unset date gives ""; a set one is formatted in the default locale. A null VDate throws,
     * which the calling getters catch.
     */
    private static String toString(VDate date)
    {
        DateFormat df = DateFormat.getDateInstance();
        if (date.isNull())
            return "";
        return df.format(date.getValue());
    }

    /**
     * Static, so it works without the instance's Verein. Banking keywords need the extension that
     * is fetched only when the session holds READ_BANKING_PERMISSION; without it their guarded
     * branches are false and the chain runs on to null, which makes replace try the club keywords.
     * The extension lookups run before the try block, so exceptions from them reach the caller.
     */
    public static String getMitgliedsString(String string, Mitglied mitglied)
    {
        BeitragsErweiterung erweiterung = null;
        if (SessionManager.isAccessAllowed(Constants.READ_BANKING_PERMISSION))
            erweiterung = mitglied.getErweiterung(BeitragsErweiterung.class);
        LehrgangsErweiterung le = mitglied.getErweiterung(LehrgangsErweiterung.class);
        DienstgradErweiterung dge = mitglied.getErweiterung(DienstgradErweiterung.class);
        EhrungErweiterung ehre = mitglied.getErweiterung(EhrungErweiterung.class);
        String ret = null;
        try
        {
            // NAME sits outside the else-if chain; afterwards the chain runs, matches nothing for
            // "NAME", and leaves this result as it is.
            if (string.equals("NAME") && mitglied != null)
            {
                ret = mitglied.getName();
            }

            if (string.equals("VORNAME"))
            {
                ret = mitglied.getVorname().getValue();
            }
            else if (string.equals("NACHNAME"))
            {
                ret = mitglied.getNachname().getValue();
            }
            else if (string.equals("GEBURTSNAME"))
            {
                ret = mitglied.getGeburtsname().getValue();
            }
            else if (string.equals("GEBURTSDATUM"))
            {
                ret = toString(mitglied.getGeburtsdatum());
            }
            else if (string.equals("GEBURTSORT"))
            {
                ret = mitglied.getGeburtsort().getValue();
            }
            else if (string.equals("STRASSE"))
            {
                ret = mitglied.getStrasse().getValue();
            }
            else if (string.equals("FAMILIENSTAND"))
            {
                // An unset Familienstand gives "" instead of null.
                ret = mitglied.getFamilienstand().getValue() != null ? mitglied
                        .getFamilienstand().getValue().getName() : "";
            }
            else if (string.equals("WOHNORT"))
            {
                ret = mitglied.getOrt().getValue();
            }
            else if (string.equals("PLZ"))
            {
                ret = mitglied.getPlz().getValue();
            }
            else if (string.equals("TEL_PRIVAT"))
            {
                ret = mitglied.getTelefon().getValue();
            }
            else if (string.equals("TEL_DIENSTLICH"))
            {
                ret = mitglied.getTelefonDienstlich().getValue();
            }
            else if (string.equals("TEL_HANDY"))
            {
                ret = mitglied.getMobilTelefon().getValue();
            }
            else if (string.equals("EMAIL"))
            {
                ret = mitglied.getEmail().getValue();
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
                ret = mitglied.getBeruf().getValue();
            }
            else if (string.equals("FAX_DIENSTLICH"))
            {
                ret = mitglied.getFaxDienstlich().getValue();
            }
            else if (string.equals("FAX_PRIVAT"))
            {
                ret = mitglied.getFax().getValue();
            }
            else if (string.equals("GESCHLECHT"))
            {
                if (mitglied.getGeschlecht().isNull())
                    ret = "";
                else
                    ret = mitglied.getGeschlecht().getValue().getName();
            }
            else if (string.equals("HOCHZEITSDATUM"))
            {
                ret = toString(mitglied.getHochzeitsdatum());
            }
            else if (string.equals("AUSRUESTUNGSNUMMER"))
            {
                ret = mitglied.getGeraetenummer().getValue();
            }
            else if (string.equals("KOMMENTAR"))
            {
                ret = mitglied.getKommentar().getValue();
            }
            else if (erweiterung != null && string.equals("BANKBEZEICHNUNG"))
            {
                ret = erweiterung.getLastschrift().getBankName().getValue();
            }
            else if (erweiterung != null && string.equals("BEITRAGSART"))
            {
                BeitragsArt beitrag = erweiterung.getBeitragsArt().getValue();
                ret = beitrag != null ? beitrag.getBeitragsart().getValue() : "";
            }
            else if (erweiterung != null && string.equals("BANKLEITZAHL"))
            {
                ret = erweiterung.getLastschrift().getBankCode().getValue();
            }
            else if (erweiterung != null && string.equals("KONTOINHABER"))
            {
                // Uses the account owner only when it is not empty, and otherwise the member's
                // full name.
                if (erweiterung.getLastschrift().getAccountOwner().isNotEmpty())
                    ret = erweiterung.getLastschrift().getAccountOwner().getValue();
                else
                    ret = mitglied.getName();
            }
            else if (erweiterung != null && string.equals("KONTONUMMER"))
            {
                ret = erweiterung.getLastschrift().getNumber().getValue();
            }
            else if (erweiterung != null && string.equals("IBAN"))
            {
                ret = erweiterung.getLastschrift().getIBAN().getValue();
            }
            else if (erweiterung != null && string.equals("BIC"))
            {
                ret = erweiterung.getLastschrift().getBIC().getValue();
            }
            else if (string.equals("MITGLIEDSNUMMER"))
            {
                // An unset number turns into the text null through the concatenation.
                ret = "" + mitglied.getMitgliedsnummer().getValue();
            }
            else if (string.equals("UEBERNAHME"))
            {
                ret = toString(mitglied.getUebernahme());
            }
            else if (string.equals("EINTRITT_JUGEND"))
            {
                // Only members with an Uebernahme date get their Eintrittsdatum here. With
                // Eintritt X and Uebernahme Y, EINTRITT_JUGEND gives X and EINTRITT_AKTIV gives Y;
                // without Uebernahme, EINTRITT_JUGEND stays null and EINTRITT_AKTIV gives X.
                if (mitglied.getUebernahme().isNotNull())
                    ret = toString(mitglied.getEintrittsdatum());
            }
            else if (string.equals("EINTRITT_AKTIV"))
            {
                if (mitglied.getUebernahme().isNotNull())
                    ret = toString(mitglied.getUebernahme());
                else
                    ret = toString(mitglied.getEintrittsdatum());
            }
            else if (erweiterung != null && string.equals("VERWENDUNGSZWECK"))
            {
                ret = erweiterung.getLastschrift().getDesignatedUse().getValue();
            }
            else if (erweiterung != null && string.equals("ZAHLUNGSART"))
            {
                Zahlweise z = erweiterung.getZahlweise().getValue();
                ret = z != null ? z.getName() : "";
            }
            else if (string.equals("ZUSATZADRESSE"))
                ret = mitglied.getZusatzadresse().getValue();
            else if (string.equals("STATUS"))
            {
                Status status = mitglied.getStatus().getValue();
                // A missing status or group produces a visible placeholder text rather than "".
                ret = status != null ? status.getName().getValue() : "Kein Status gesetzt!";
            }
            else if (string.equals("GRUPPE"))
            {
                Gruppe gruppe = mitglied.getGruppe().getValue();
                ret = gruppe != null ? gruppe.getName().getValue() : "Keine Gruppe!";
            }
            else if (string.startsWith("LEHRGANG_DATUM_"))
            {
                // The rest of the upper-cased keyword is compared case-insensitively with the
                // names of passed entries only; e.g. "LEHRGANG_DATUM_ABC" matches an entry named
                // "Abc". The loop does not stop at a match, so the last matching entry wins, and
                // "" means no match or no date.
                String lehrgangsname = string.substring("LEHRGANG_DATUM_".length());
                ret = "";
                for (int i = 0; i < le.getLehrgangsteilnahmen().size(); i++)
                {
                    LehrgangsTeilnahme t = le.getLehrgangsteilnahmen().get(i);
                    if (t == null || !t.getBestanden().isTrue())
                        continue;
                    if (lehrgangsname.equalsIgnoreCase(t.getLehrgang().getName().getValue()))
                    {
                        DateFormat df = DateFormat.getDateInstance();
                        String date = "";
                        if (t.getDatum().isNotNull())
                            date = df.format(t.getDatum().getValue());
                        ret = date;
                    }
                }
            }
            else if (string.startsWith("DIENSTGRAD_DATUM_"))
            {
                // Works like LEHRGANG_DATUM_ but with no passed check; the last matching
                // Verleihung supplies the date.
                String dienstgradname = string.substring("DIENSTGRAD_DATUM_".length());
                ret = "";
                for (int i = 0; i < dge.getDienstgradVerleihungen().size(); i++)
                {
                    DienstgradVerleihung t = dge.getDienstgradVerleihungen().get(i);
                    if (t == null)
                        continue;
                    if (dienstgradname.equalsIgnoreCase(t.getDienstgrad().getName().getValue()))
                    {
                        DateFormat df = DateFormat.getDateInstance();
                        String date = "";
                        if (t.getDatum().isNotNull())
                            date = df.format(t.getDatum().getValue());
                        ret = date;
                    }
                }
            }
            else if (string.startsWith("EHRUNG_DATUM_"))
            {
                // Same lookup over the Ehrung entries; the last match wins.
                String ehrungsname = string.substring("EHRUNG_DATUM_".length());
                ret = "";
                for (int i = 0; i < ehre.getEhrungVerleihungen().size(); i++)
                {
                    EhrungVerleihung t = ehre.getEhrungVerleihungen().get(i);
                    if (t == null)
                        continue;
                    if (ehrungsname.equalsIgnoreCase(t.getEhrung().getName().getValue()))
                    {
                        DateFormat df = DateFormat.getDateInstance();
                        String date = "";
                        if (t.getDatum().isNotNull())
                            date = df.format(t.getDatum().getValue());
                        ret = date;
                    }
                }
            }
            else if (string.equals("LEHRGAENGE"))
            {
                // Builds "name=date ; " per passed entry and cuts the three-character trailing
                // separator, so two entries give "A=d1 ; B=d2". An entry without a date still
                // appears, as "A=".
                ret = "";
                for (int i = 0; i < le.getLehrgangsteilnahmen().size(); i++)
                {
                    LehrgangsTeilnahme t = le.getLehrgangsteilnahmen().get(i);
                    if (t == null || !t.getBestanden().isTrue())
                        continue;
                    DateFormat df = DateFormat.getDateInstance();
                    String date = "";
                    if (t.getDatum().isNotNull())
                        date = df.format(t.getDatum().getValue());
                    ret += t.getLehrgang().getName().getValue() + "=" + date + " ; ";
                }
                if (ret.length() > 3)
                    ret = ret.substring(0, ret.length() - 3);
            }
            else if (string.equals("DIENSTGRADE"))
            {
                // Same list format as LEHRGAENGE, over every non-null Verleihung.
                ret = "";
                for (int i = 0; i < dge.getDienstgradVerleihungen().size(); i++)
                {
                    DienstgradVerleihung t = dge.getDienstgradVerleihungen().get(i);
                    if (t == null)
                        continue;
                    DateFormat df = DateFormat.getDateInstance();
                    String date = "";
                    if (t.getDatum().isNotNull())
                        date = df.format(t.getDatum().getValue());
                    ret += t.getDienstgrad().getName().getValue() + "=" + date + " ; ";
                }
                if (ret.length() > 3)
                    ret = ret.substring(0, ret.length() - 3);
            }
            else if (string.equals("DIENSTGRAD"))
            {
                // Keeps the Verleihung with the latest date. Because the comparison uses before,
                // an equal date keeps the earlier list entry. A missing date on a compared entry
                // throws, and the catch leaves ret as "".
                ret = "";
                DienstgradVerleihung spaetesteVerleihung = null;
                for (int i = 0; i < dge.getDienstgradVerleihungen().size(); i++)
                {
                    DienstgradVerleihung t = dge.getDienstgradVerleihungen().get(i);
                    if (t == null)
                        continue;
                    else
                    {
                        if (spaetesteVerleihung == null)
                            spaetesteVerleihung = t;
                        else
                        {
                            if (spaetesteVerleihung.getDatum().getValue().before(t.getDatum().getValue()))
                                spaetesteVerleihung = t;
                        }
                    }
                }
                if (spaetesteVerleihung != null)
                    ret = spaetesteVerleihung.getDienstgrad().getName().getValue();
            }
            else if (string.equals("EHRUNGEN"))
            {
                // Same list format as DIENSTGRADE, over the Ehrung entries.
                ret = "";
                for (int i = 0; i < ehre.getEhrungVerleihungen().size(); i++)
                {
                    EhrungVerleihung t = ehre.getEhrungVerleihungen().get(i);
                    if (t == null)
                        continue;
                    DateFormat df = DateFormat.getDateInstance();
                    String date = "";
                    if (t.getDatum().isNotNull())
                        date = df.format(t.getDatum().getValue());
                    ret += t.getEhrung().getName().getValue() + "=" + date + " ; ";
                }
                if (ret.length() > 3)
                    ret = ret.substring(0, ret.length() - 3);
            }
        }
        catch (Exception e)
        {
            // The exception is logged, and ret keeps whatever it held when the exception occurred:
            // null, "" or a partly built list.
            LOG.error(e);
        }
        return ret;
    }
}
