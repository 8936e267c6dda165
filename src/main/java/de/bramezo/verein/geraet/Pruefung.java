/*
 * One inspection of a device, with its type, result, date, cost and a comment, plus a back
 * reference to the inspection extension that holds it. The type and the extension are kept out of
 * automatic collection. The type wrapper is reported by hand and, when set, its value is also
 * collected as a child container. The default rules keep the date between the device's procurement
 * date and the moment the rules are built.
 */
package de.bramezo.verein.geraet;

import de.bramezo.util.GUID;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.ExcludeFromCollectingValidateables;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidateableObjectContainer;
import de.bramezo.validation.objects.VDate;
import de.bramezo.validation.objects.VDouble;
import de.bramezo.validation.objects.VString;
import de.bramezo.validation.plausibilities.DateVsDatePlausibility;
import de.bramezo.verein.Localize;

import java.util.Date;
import java.util.List;

public class Pruefung extends AbstractValidateableObjectContainer {
	private static final long serialVersionUID = 9054612901116793186L;

	private GUID id = new GUID();
	@ExcludeFromCollectingValidateables
	private PruefungsErweiterung pruefungsErweiterung;
	@ExcludeFromCollectingValidateables
	private VPruefungsTyp pruefungsTyp = new VPruefungsTyp();
	private VPruefungsResultat resultat = new VPruefungsResultat();
	private VDate termin = new VDate();
	private VDouble kosten = new VDouble();
	private VString kommentar = new VString(1000, "");

	public Pruefung() {
	}
	
	/**
	 * Only a set type is added as a container, so an inspection without a type contributes no
	 * child.
	 */
	public List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean recursive)
	{
		List<ValidateableObjectContainer> ret = super.getValidateableObjectContainersForCollector(recursive);
		if(pruefungsTyp.isNotNull())
		{
			ret.add(pruefungsTyp.getValue());
		}
		return ret;
	}

	public List<ValidateableObject<?>> getValidateableObjectsForCollector()
	{
		List<ValidateableObject<?>> ret = super.getValidateableObjectsForCollector();
		ret.add(pruefungsTyp);
		ret.add(resultat);
		ret.add(termin);
		ret.add(kosten);
		ret.add(kommentar);
		return ret;
	}
	
	public PruefungsErweiterung getPruefungsErweiterung() {
		return pruefungsErweiterung;
	}
	
	/**
	 * Requires pruefungsErweiterung and its device to be set before the call. The procurement
	 * bound is the Date value read at this moment, not the VDate field. AFTER_EQUAL admits a date
	 * equal to the procurement date.
	 */
	@Override
	public void addDefaultPlausibilities() {
		Date now = new Date();
		super.addDefaultPlausibilities();
		new DateVsDatePlausibility(getTermin(), pruefungsErweiterung.getGeraet().getBeschaffung().getValue(), DateVsDatePlausibility.Type.AFTER_EQUAL, true, Localize.getString("pruefung.vorBeschaffung.text"));
		new DateVsDatePlausibility(getTermin(), now, DateVsDatePlausibility.Type.BEFORE, true, Localize.getString("date.future.text"));
	}

	public void setPruefungsErweiterung(PruefungsErweiterung pruefungsErweiterung) {
		this.pruefungsErweiterung = pruefungsErweiterung;
	}

	public GUID getId() {
		return id;
	}

	public VPruefungsResultat getResultat() {
		return resultat;
	}

	public VPruefungsTyp getPruefungsTyp() {
		return pruefungsTyp;
	}
	
	public VDate getTermin() {
		return termin;
	}
	
	public VDouble getKosten() {
		return kosten;
	}
	
	public VString getKommentar() {
		return kommentar;
	}
}
