/*
 * Member extension that keeps the list of award grants for one member. The list is reported to the
 * validation collector both as a child container and as a validated object. add links each grant
 * back to this extension, which the grant needs in order to check its date against the member's
 * birth date.
 */
package de.bramezo.verein.ehrung;

import de.bramezo.util.Utilities;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidateableObjectContainer;
import de.bramezo.validation.objects.VList;
import de.bramezo.verein.MitgliedsErweiterung;

import java.util.List;

public class EhrungErweiterung extends MitgliedsErweiterung {
	private static final long serialVersionUID = -5385943391936443528L;

	private VList<EhrungVerleihung> verleihungen = new VList<EhrungVerleihung>();
	
	public List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean recursive)
	{
		List<ValidateableObjectContainer> ret = super.getValidateableObjectContainersForCollector(recursive);
		ret.add(verleihungen);
		return ret;
	}
	
	public List<ValidateableObject<?>> getValidateableObjectsForCollector()
	{
		List<ValidateableObject<?>> ret = super.getValidateableObjectsForCollector();
		ret.add(verleihungen);
		return ret;
	}
	
	public VList<EhrungVerleihung> getEhrungVerleihungen()
	{
		return verleihungen;
	}
	
	/**
	 * Linear scan that returns the first grant whose award matches, or null when none does.
	 */
	public EhrungVerleihung getEhrungVerleihung(Ehrung ehrung)
	{
		EhrungVerleihung ret = null;
		for(int i = 0; i < verleihungen.size(); i++)
		{
			EhrungVerleihung ev = verleihungen.get(i);
			if(Utilities.equals(ev.getEhrung(), ehrung))
			{
				ret = ev;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * No duplicate check is made, so adding the same grant twice lists it twice.
	 */
	public void add(EhrungVerleihung verleihung)
	{
		verleihungen.add(verleihung);
		verleihung.setErweiterung(this);
	}
}
