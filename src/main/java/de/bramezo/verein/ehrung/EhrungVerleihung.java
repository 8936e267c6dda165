/*
 * Records that an award was granted on a given date, linking the award and the member extension
 * that holds the grant. Both links are excluded from automatic collection, so only the date is
 * reported for validation here. The default rules require the date to lie before the moment the
 * rules are built and after the member's birth date.
 */
package de.bramezo.verein.ehrung;

import de.bramezo.util.GUID;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.ExcludeFromCollectingValidateables;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.objects.VDate;
import de.bramezo.validation.plausibilities.DateVsDatePlausibility;
import de.bramezo.verein.Localize;

import java.util.GregorianCalendar;
import java.util.List;

public class EhrungVerleihung extends AbstractValidateableObjectContainer {
	private GUID id = new GUID();
	private VDate datum = new VDate();
	@ExcludeFromCollectingValidateables
	private EhrungErweiterung erweiterung;
	@ExcludeFromCollectingValidateables
	private Ehrung ehrung;
	
	/**
	 * Needs erweiterung to be set first, normally through EhrungErweiterung.add, because the
	 * second rule reads the birth date through it. The first rule's bound is the time of this
	 * call, not the time of validation.
	 */
	@Override
	public void addDefaultPlausibilities() {
		super.addDefaultPlausibilities();
		GregorianCalendar cal = new GregorianCalendar();
		new DateVsDatePlausibility(datum, cal.getTime(), DateVsDatePlausibility.Type.BEFORE, true, Localize.getString("date.future.text"));
		// The birth date is read from the member's VDate. The award date must lie after it.
		new DateVsDatePlausibility(datum, erweiterung.getMitglied().getGeburtsdatum().getValue(), DateVsDatePlausibility.Type.AFTER, true, Localize.getString("date.beforeBirth.text"));
	}
	
	public List<ValidateableObject<?>> getValidateableObjectsForCollector()
	{
		List<ValidateableObject<?>> ret = super.getValidateableObjectsForCollector();
		ret.add(datum);
		return ret;
	}

	public VDate getDatum() {
		return datum;
	}
	
	public Ehrung getEhrung() {
		return ehrung;
	}
	
	public void setEhrung(Ehrung ehrung) {
		this.ehrung = ehrung;
	}
	
	public EhrungErweiterung getErweiterung() {
		return erweiterung;
	}
	
	public void setErweiterung(EhrungErweiterung erweiterung) {
		this.erweiterung = erweiterung;
	}

	@Override
	public String toString() {
		return ehrung.getName().getValue() + "; " + datum.getValue();
	}
}
