/*
 * Describes an honour or award by a name of up to 100 characters and a GUID. Equality and hash
 * rest on the id alone, while sorting uses the name. Its name field is handed to the validation
 * collector, and createDummy builds a deleted instance that matches a real award by id.
 */
package de.bramezo.verein.ehrung;

import de.bramezo.util.GUID;
import de.bramezo.util.HasId;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.HasVName;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.objects.VString;

import java.util.List;

public class Ehrung extends AbstractValidateableObjectContainer implements Comparable<Ehrung>, HasVName, HasId<GUID> {
	private static final long serialVersionUID = 3376291318883572456L;

	private GUID id = new GUID();
	private VString name = new VString(100);

	public Ehrung() {
	}
	
	public List<ValidateableObject<?>> getValidateableObjectsForCollector()
	{
		List<ValidateableObject<?>> ret = super.getValidateableObjectsForCollector();
		ret.add(name);
		return ret;
	}
	
	public GUID getId() {
		return id;
	}

	public VString getName() {
		return name;
	}

	@Override
	public String toString() {
		return Ehrung.class.getSimpleName() + "; " + getName().getValue() + "; " + getId(); 
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj instanceof Ehrung) {
			return ((Ehrung)obj).getId().equals(getId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	/**
	 * Ordering looks only at the name, so two awards with different ids but the same name compare
	 * as 0 while equals reports them as different.
	 */
	@Override
	public int compareTo(Ehrung other) {
		// A missing name counts as empty, so it sorts first.
		String name = getName().getValue();
		String otherName = other.getName().getValue();
		return (name == null ? "" : name).compareTo(otherName == null ? "" : otherName);
	}
	
	public static Ehrung createDummy(GUID id) {
		Ehrung dummy = new Ehrung();
		dummy.id = id;
		dummy.setDeleted(true);
		return dummy;
	}
}
