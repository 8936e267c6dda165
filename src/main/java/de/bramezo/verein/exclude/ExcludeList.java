/*
 * Holds a member list under a type string. add keeps the list free of duplicates, the type selects
 * the localized display name, and the list is reported to the validation collector.
 */
package de.bramezo.verein.exclude;

import de.bramezo.util.GUID;
import de.bramezo.util.Localizer;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.ExcludeFromCollectingValidateables;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.objects.VList;
import de.bramezo.verein.Mitglied;

import java.util.ArrayList;
import java.util.List;

public class ExcludeList extends AbstractValidateableObjectContainer {
	private GUID id = new GUID();
	private String type;
	@ExcludeFromCollectingValidateables
	private VList<Mitglied> mitglieder = new VList<Mitglied>();

	/**
	 * Starts the member list with an empty ArrayList as its value.
	 */
	public ExcludeList() {
		mitglieder.setValue(new ArrayList<Mitglied>());
		mitglieder.apply(false);
	}

	public List<ValidateableObject<?>> getValidateableObjectsForCollector()
	{
		List<ValidateableObject<?>> ret = super.getValidateableObjectsForCollector();
		ret.add(mitglieder);
		return ret;
	}
	
	/**
	 * The key is built from the type: type "x" gives "ExcludeList.x.text", and with no type set,
	 * Java string concatenation yields "ExcludeList.null.text".
	 */
	public String getName() {
		return Localizer.getStringGlobally("ExcludeList."+type + ".text");
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public VList<Mitglied> getMitglieder() {
		return mitglieder;
	}
	
	/**
	 * Membership is checked through contains, so a member already listed is not added again.
	 */
	public void add(Mitglied mitglied) {
		if(mitglieder.contains(mitglied)) {
			return;
		}
		mitglieder.add(mitglied);
	}
	
	public void remove(Mitglied mitglied) {
		mitglieder.remove(mitglied);
	}
	
	@Override
	public String toString() {
		return getName();
	}
}
