/*
 * Pairs a member with a function over a period from start to end, under its own GUID. The
 * function, start and end are reported for validation, while the member reference is kept out of
 * collection. The value held by the function field is also passed on as a child container, so its
 * own contents are collected too.
 */
package de.bramezo.verein.funktionen;

import de.bramezo.util.GUID;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.ExcludeFromCollectingValidateables;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidateableObjectContainer;
import de.bramezo.validation.objects.VDate;
import de.bramezo.verein.VMitglied;
import de.bramezo.verein.objects.VFunktion;

import java.util.List;

public class FunctionHistoryEntry extends AbstractValidateableObjectContainer {

	private VFunktion funktion = new VFunktion();
	private GUID id = new GUID();
	private VDate start = new VDate();
	private VDate ende = new VDate();
	@ExcludeFromCollectingValidateables
	private VMitglied mitglied = new VMitglied();

	/**
	 * The function's value is added here, not the VFunktion wrapper. The wrapper itself goes into
	 * the object list below.
	 */
	public List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean recursive)
	{
		List<ValidateableObjectContainer> ret = super.getValidateableObjectContainersForCollector(recursive);
		ret.add(funktion.getValue());
		return ret;
	}
	
	public List<ValidateableObject<?>> getValidateableObjectsForCollector()
	{
		List<ValidateableObject<?>> ret = super.getValidateableObjectsForCollector();
		ret.add(funktion);
		ret.add(start);
		ret.add(ende);
		return ret;
	}
	
	public VFunktion getFunktion() {
		return funktion;
	}

	public GUID getId() {
		return id;
	}

	public VDate getStart() {
		return start;
	}
	
	/**
	 * Returns the field named ende.
	 */
	public VDate getEnd() {
		return ende;
	}

	public VMitglied getMitglied() {
		return mitglied;
	}
}
