/*
 * Declares the calls a client makes to work with the club's data: searches by template or by
 * criteria, full lists of reference data, storing of edited objects, and generation of report
 * files. Each method takes the session id first and may throw any Exception, so callers must
 * handle failures generically. Report generation is split in two: a prepare call yields the
 * keywords still needing values, and the matching create call receives those values in a map.
 */
package de.bramezo.verein.rcp;

import de.bramezo.util.GUID;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.MitgliedsErweiterung;
import de.bramezo.verein.Verein;
import de.bramezo.verein.banking.BeitragsArt;
import de.bramezo.verein.dienst.Dienst;
import de.bramezo.verein.dienst.DienstErweiterung;
import de.bramezo.verein.dienst.Dienstart;
import de.bramezo.verein.dienst.Zielgruppe;
import de.bramezo.verein.dienstgrad.Dienstgrad;
import de.bramezo.verein.ehrung.Ehrung;
import de.bramezo.verein.funktionen.FunctionHistoryEntry;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.geraet.GeraeteErweiterung;
import de.bramezo.verein.geraet.Pruefung;
import de.bramezo.verein.geraet.PruefungsTyp;
import de.bramezo.verein.lehrgang.Lehrgang;
import de.bramezo.verein.objects.Funktion;
import de.bramezo.verein.objects.Gruppe;
import de.bramezo.verein.objects.Status;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The club's data served by remote call under this interface's name. Every call takes the id of a
 * session from RemoteLogin.
 */
public interface VereinsService
{
	public List<Mitglied> findMitglieder(GUID sessionId, Zielgruppe zielgruppe, int monate) throws Exception;

	/**
	 * The find methods take an example object whose filled fields select the results.
	 */
	public List<Mitglied> findMitglieder(GUID sessionId, Mitglied template) throws Exception;

	public List<Dienst> findDienste(GUID sessionId, Dienst template) throws Exception;

	public List<Geraet> findGeraet(GUID sessionId, Geraet template) throws Exception;

	/**
	 * The three getErweiterungen overloads are chosen by the compile-time type of the second
	 * argument, so passing a bare null does not compile without a cast.
	 */
	public List<MitgliedsErweiterung> getErweiterungen(GUID sessionId, Mitglied m) throws Exception;

	public List<DienstErweiterung> getErweiterungen(GUID sessionId, Dienst m) throws Exception;

	public List<GeraeteErweiterung> getErweiterungen(GUID sessionId, Geraet m) throws Exception;

	public List<Gruppe> getAllGruppe(GUID sessionId) throws Exception;

	/**
	 * Dienstart and Zielgruppe implement Comparable by name, so these lists can be sorted
	 * directly.
	 */
	public List<Dienstart> getAllDienstart(GUID sessionId) throws Exception;

	public List<Zielgruppe> getAllZielgruppe(GUID sessionId) throws Exception;

	public List<Funktion> getAllFunktion(GUID sessionId) throws Exception;

	public List<PruefungsTyp> getAllPruefungsTypen(GUID sessionId) throws Exception;

	public List<Status> getAllStatus(GUID sessionId) throws Exception;

	public List<BeitragsArt> getAllBeitragsArt(GUID sessionId) throws Exception;

	public List<Lehrgang> getAllLehrgang(GUID sessionId) throws Exception;

	public List<Dienstgrad> getAllDienstgrad(GUID sessionId) throws Exception;

	public List<Ehrung> getAllEhrung(GUID sessionId) throws Exception;

	/**
	 * A bare null argument to store is ambiguous among the overloads with the same number of
	 * parameters and needs a cast.
	 */
	public void store(GUID sessionId, Mitglied m, List<MitgliedsErweiterung> list, FunctionHistoryEntry entry1, FunctionHistoryEntry entry2) throws Exception;

	/**
	 * Dienst and Geraet are each stored together with their list of extensions in one call.
	 */
	public void store(GUID sessionId, Dienst dienst, List<DienstErweiterung> list) throws Exception;

	public void store(GUID sessionId, Geraet geraet, List<GeraeteErweiterung> list) throws Exception;

	public void store(GUID sessionId, Pruefung pruefung) throws Exception;

	public void store(GUID sessionId, Dienstart dienstart) throws Exception;

	public void store(GUID sessionId, Verein verein) throws Exception;

	public Verein getVerein(GUID sessionId) throws Exception;

	public void store(GUID sessionId, List<Ehrung> newOrChanged, List<Ehrung> removed) throws Exception;

	/**
	 * These use distinct names because List<Dienstgrad> and List<Lehrgang> erase to the same type
	 * as List<Ehrung>, so a store overload for them could not coexist with the Ehrung one.
	 */
	public void storeDienstgrade(GUID sessionId, List<Dienstgrad> newOrChanged, List<Dienstgrad> removed) throws Exception;

	public void storeLehrgaenge(GUID sessionId, List<Lehrgang> newOrChanged, List<Lehrgang> removed) throws Exception;

	/**
	 * @return the keywords of the template that need a value from the user
	 */
	public List<String> prepareDienstStatistik(GUID sessionId, Date start, Date ende, Zielgruppe zielgruppe) throws Exception;

	/**
	 * @return the name of the HTML file written
	 */
	public String createDienstStatistik(GUID sessionId, Date start, Date ende, Zielgruppe zielgruppe, Map<String, String> keywords) throws Exception;

	public List<String> prepareMitgliederStatistik(GUID sessionId, Date stichtag, Status status) throws Exception;

	/**
	 * Takes the same stichtag and status as prepareMitgliederStatistik, plus the keyword values.
	 */
	public String createMitgliederStatistik(GUID sessionId, Date stichtag, Status status, Map<String, String> keywords) throws Exception;

	/**
	 * Unlike the two statistics, this report has no prepare call in this interface, so its keyword
	 * values must come from elsewhere.
	 */
	public String createGeburtstagsListe(GUID sessionId, Date stichtag, Map<String, String> keywords) throws Exception;
}
