/*
 * Equipment record made of validated fields for naming, procurement, pricing, dates, storage and
 * the member it is issued to, plus inspection types and a list of extensions. equals and hashCode
 * rest on the GUID, and sorting uses the designation. The collector methods hand the validated
 * fields and the inspection-type list to the validation framework, and the loaded extensions as
 * child containers. The extension list is transient and is recreated empty on demand, so it has to
 * be filled again after deserialization before getErweiterung can find anything.
 */
package de.bramezo.verein.geraet;

import de.bramezo.util.GUID;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.ExcludeFromCollectingValidateables;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidateableObjectContainer;
import de.bramezo.validation.ValidationResult;
import de.bramezo.validation.objects.VDate;
import de.bramezo.validation.objects.VDouble;
import de.bramezo.validation.objects.VInteger;
import de.bramezo.validation.objects.VList;
import de.bramezo.validation.objects.VString;
import de.bramezo.validation.plausibilities.DateVsDatePlausibility;
import de.bramezo.validation.plausibilities.NotNullPlausibility;
import de.bramezo.verein.Localize;
import de.bramezo.verein.VMitglied;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Geraet extends AbstractValidateableObjectContainer implements Comparable<Geraet> {
	private static final long serialVersionUID = 7292470434956683107L;

	/**
	 * Excluded from automatic collection, yet added by hand in getValidateableObjectsForCollector,
	 * as is geraet below.
	 */
	@ExcludeFromCollectingValidateables
	private VMitglied mitglied = new VMitglied();
	@ExcludeFromCollectingValidateables
	private VGeraet geraet = new VGeraet();
	private GUID id = new GUID();
	private VString bezeichnung = new VString(50, "");
	private VString typ = new VString(50, "");
	private VDate beschaffung = new VDate();
	private VString groesse = new VString(50, "");
	private VString inventarnummer = new VString(30, "");
	private VString hersteller = new VString(50, "");
	private VString lieferant = new VString(50, "");
	private VString menge = new VString(10, "");
	private VDouble preis = new VDouble();
	private VDouble monatlich = new VDouble();
	private VDate ausgabedatum = new VDate();
	private VDate herstellungsdatum = new VDate();
	private VDate ausmusterung = new VDate();
	private VInteger lebensdauer = new VInteger();
	private VString seriennummer = new VString(30, "");
	private VString ablageort = new VString(50, "");
	private VString kommentar = new VString(5000, "");
	private VString datenblattURL = new VString(200, "");
	private VList<PruefungsTyp> pruefungsTypen = new VList<PruefungsTyp>();
	/**
	 * Transient, so it is null after deserialization. getErweiterungen and the container collector
	 * both handle that case.
	 */
	private transient List<GeraeteErweiterung> erweiterungen = new ArrayList<GeraeteErweiterung>();
	
	@Override
	public String toString() {
		return getClass().getName() + ": " + getId(); 
	}
	

	/**
	 * All rules share one timestamp, so the not-in-the-future bound for the three dates is the
	 * moment of this call. The last rule compares procurement against the issue-date field itself
	 * and passes ERROR as its result type, which the other rules leave unset.
	 */
	public void addDefaultPlausibilities()
	{
		Date now = new Date();
		new NotNullPlausibility(bezeichnung, Localize.getString("bezeichnung.notnull.text"));
		new DateVsDatePlausibility(herstellungsdatum, now, DateVsDatePlausibility.Type.BEFORE, true, Localize.getString("date.future.text"));
		new DateVsDatePlausibility(ausgabedatum, now, DateVsDatePlausibility.Type.BEFORE, true, Localize.getString("date.future.text"));
		new DateVsDatePlausibility(beschaffung, now, DateVsDatePlausibility.Type.BEFORE, true, Localize.getString("date.future.text"));
		new DateVsDatePlausibility(beschaffung, ausgabedatum, DateVsDatePlausibility.Type.BEFORE,
				true, Localize.getString("date.beforeProduction.text"), ValidationResult.ValidationResultType.ERROR);
	}

	/**
	 * Extensions are added as child containers only while the list is loaded. A null list adds
	 * none.
	 */
	public List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean recursive)
	{
		List<ValidateableObjectContainer> ret = super.getValidateableObjectContainersForCollector(recursive);
		ret.add(pruefungsTypen);
		for(int i = 0; erweiterungen != null && i < erweiterungen.size(); i++)
		{
			ret.add(erweiterungen.get(i));
		}
		return ret;
	}
	
	/**
	 * Every field except id and the extension list is reported, including the two references
	 * excluded from automatic collection.
	 */
	public List<ValidateableObject<?>> getValidateableObjectsForCollector()
	{
		List<ValidateableObject<?>> ret = super.getValidateableObjectsForCollector();
		ret.add(pruefungsTypen);
		ret.add(kommentar);
		ret.add(ablageort);
		ret.add(seriennummer);
		ret.add(lebensdauer);
		ret.add(ausmusterung);
		ret.add(herstellungsdatum);
		ret.add(ausgabedatum);
		ret.add(monatlich);
		ret.add(preis);
		ret.add(menge);
		ret.add(lieferant);
		ret.add(hersteller);
		ret.add(inventarnummer);
		ret.add(groesse);
		ret.add(beschaffung);
		ret.add(typ);
		ret.add(bezeichnung);
		ret.add(mitglied);
		ret.add(geraet);
		ret.add(datenblattURL);
		return ret;
	}
	
	/**
	 * Replaces a null list, as left by deserialization, with an empty one, so callers can always
	 * add to it.
	 */
	public List<GeraeteErweiterung> getErweiterungen() {
		if(erweiterungen == null) {
			erweiterungen = new ArrayList<GeraeteErweiterung>();
		}
		return erweiterungen;
	}
	
	/**
	 * Matches on the exact runtime class, so a subclass of clazz is not found. If several
	 * extensions share that class, the last one in the list wins, and null comes back when none
	 * matches. An empty list is taken as not loaded and throws IllegalStateException.
	 */
	@SuppressWarnings("unchecked")
	public <X extends GeraeteErweiterung> X getErweiterung(Class<X> clazz) {
		GeraeteErweiterung ret = null;
		if(erweiterungen.size() == 0) {
			throw new IllegalStateException("Erweiterungen sind nicht geladen");
		}
		for(int i = 0; i < erweiterungen.size(); i++) {
			GeraeteErweiterung ge = erweiterungen.get(i);
			if(ge.getClass().equals(clazz)) {
				ret = ge;
			}
		}
		return (X) ret;
	}
	
	public VString getBezeichnung()
	{
		return bezeichnung;
	}
	
	public VString getTyp()
	{
		return typ;
	}
	
	public VString getGroesse()
	{
		return groesse;
	}
	
	public VMitglied getMitglied()
	{
		return mitglied;
	}
	
	public VGeraet getGeraet() 
	{
		return geraet;
	}

	public GUID getId()
	{
		return id;
	}
	
	public VString getInventarnummer()
	{
		return inventarnummer;
	}

	public VString getHersteller()
	{
		return hersteller;
	}

	public VString getLieferant()
	{
		return lieferant;
	}

	public VString getMenge()
	{
		return menge;
	}
	
	public VString getSeriennummer()
	{
		return seriennummer;
	}
		
	public VDate getBeschaffung() {
		return beschaffung;
	}

	public VDouble getPreis()
	{
		return preis;
	}
	
	public VDouble getMonatlich()
	{
		return monatlich;
	}
	
	public VDate getAusgabedatum() {
		return ausgabedatum;
	}
	
	public VDate getHerstellungsdatum() {
		return herstellungsdatum;
	}
	
	public VDate getAusmusterung() {
		return ausmusterung;
	}
	
	public VInteger getLebensdauer() {
		return lebensdauer;
	}
	
	public VString getAblageort() {
		return ablageort;
	}
	
	public VString getKommentar() {
		return kommentar;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (obj instanceof Geraet) {
			return ((Geraet)obj).getId().equals(getId());
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return getId().hashCode();
	}


	public VList<PruefungsTyp> getPruefungsTypen() {
		return pruefungsTypen;
	}

	
	/**
	 * Null designations count as empty, so they sort before any named device. Devices with equal
	 * designations compare as 0 even when their ids differ.
	 */
	@Override
	public int compareTo(Geraet other) {
		String t1 = getBezeichnung().getValue();
		if(t1 == null)
		{
			t1 = "";
		}
		
		String t2 = other.getBezeichnung().getValue();
		if(t2 == null) {
			t2 = "";
		}
		return t1.compareTo(t2);
	}

	/**
	 * Gives this device and each extension a fresh GUID and clears holder, issue date and
	 * inventory number; PruefungsErweiterung also drops its inspections. Because equals and
	 * hashCode use the id, the object must not sit in a hash-based collection while this runs, or
	 * it can no longer be found there.
	 */
	public void newIdentity()
	{
		id = new GUID();
		for(GeraeteErweiterung erweiterung : getErweiterungen())
		{
			erweiterung.newIdentity();
		}
		mitglied.setValue(null);
		ausgabedatum.setValue(null);
		inventarnummer.setValue(null);
	}

	public VString getDatenblattURL() {
		return datenblattURL;
	}
}
