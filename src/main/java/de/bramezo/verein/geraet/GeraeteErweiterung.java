/*
 * Base for extensions attached to a device. Each has its own GUID, which alone decides equals and
 * hashCode across all subclasses, and a back reference to its device that is kept out of automatic
 * collection. newIdentity swaps in a fresh id, and PruefungsErweiterung extends it to clear its
 * inspections.
 */
package de.bramezo.verein.geraet;

import de.bramezo.util.GUID;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.ExcludeFromCollectingValidateables;

public abstract class GeraeteErweiterung extends AbstractValidateableObjectContainer {
	private static final long serialVersionUID = 3410177061126034226L;

	private GUID id = new GUID();
	@ExcludeFromCollectingValidateables
	private Geraet geraet;
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (obj instanceof GeraeteErweiterung) {
			return ((GeraeteErweiterung)obj).getId().equals(getId());
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return getId().hashCode();
	}

	public Geraet getGeraet() {
		return geraet;
	}
	
	public void setGeraet(Geraet geraet) {
		this.geraet = geraet;
	}

	public GUID getId() {
		return id;
	}
	
	public void newIdentity()
	{
		id = new GUID();
	}
}
