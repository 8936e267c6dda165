/*
 * Device extension that holds the inspections of one device and derives, per inspection type, the
 * latest inspection and the next due date. getNextProbe builds on getLastProbe, which only
 * considers types listed on the owning device, so the extension must be attached to a device
 * first.
 */
package de.bramezo.verein.geraet;

import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidateableObjectContainer;
import de.bramezo.validation.objects.VList;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class PruefungsErweiterung extends GeraeteErweiterung {
	private static final long serialVersionUID = 1098250397977814369L;

	private VList<Pruefung> pruefungen = new VList<Pruefung>();

	
	@Override
	public void addDefaultPlausibilities() {
		super.addDefaultPlausibilities();
	}

	public List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean recursive)
	{
		List<ValidateableObjectContainer> ret = super.getValidateableObjectContainersForCollector(recursive);
		ret.add(pruefungen);
		return ret;
	}
	
	public List<ValidateableObject<?>> getValidateableObjectsForCollector()
	{
		List<ValidateableObject<?>> ret = super.getValidateableObjectsForCollector();
		ret.add(pruefungen);
		return ret;
	}
	
	public VList<Pruefung> getPruefungen() {
		return pruefungen;
	}

	/**
	 * Starts from the latest inspection's date, or from the procurement date when there is no such
	 * inspection, and adds the type's interval in months. For example, a start on the 31st plus 1
	 * month lands on the last day of a shorter following month. Returns null when the chosen start
	 * date is unset.
	 */
	public Date getNextProbe(PruefungsTyp pruefungsTyp) {
		Pruefung last = getLastProbe(pruefungsTyp);
		Calendar cal = new GregorianCalendar();
		Date nextProbe = null;
		if(last == null) {
			if(getGeraet().getBeschaffung() != null) {
				nextProbe = getGeraet().getBeschaffung().getValue();
			}
		} else {
			nextProbe = last.getTermin().getValue();
		}
		if(nextProbe != null) {
			cal.setTime(nextProbe);
			cal.add(Calendar.MONTH, pruefungsTyp.getInterval().getValue());
			nextProbe = cal.getTime();
		}
		return nextProbe;
	}
	
	// Latest inspection of the given type; one without a date is replaced by any dated one.
	public Pruefung getLastProbe(PruefungsTyp pruefungsTyp) {
		// A type not listed on the device yields null even when matching inspections exist.
		if(!getGeraet().getPruefungsTypen().contains(pruefungsTyp)) {
			return null;
		}
		VList<Pruefung> pruefungen = getPruefungen();
		Pruefung ret = null;
		for(int i = 0; i < pruefungen.size(); i++) {
			Pruefung pruefung = pruefungen.get(i);
			if(pruefung.getPruefungsTyp().isNotNull() && pruefung.getPruefungsTyp().getValue().equals(pruefungsTyp)) {
				if(ret != null) {
					if(pruefung.getTermin().isNotNull() && (ret.getTermin().isNull() || pruefung.getTermin().getValue().after(ret.getTermin().getValue()))) {
						ret = pruefung;
					}
				} else {
					ret = pruefung;
				}
			}
		}
		return ret;
	}

	/**
	 * Besides the new id, drops all inspections, so a device given a new identity starts with no
	 * inspection history.
	 */
	@Override
	public void newIdentity() {
		super.newIdentity();
		pruefungen.clear();
	}
}
