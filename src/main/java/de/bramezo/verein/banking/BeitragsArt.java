/*
 * Describes one contribution type, a label plus an amount, whose identity is its GUID. equals and
 * hashCode compare only the id, so two instances with the same id are equal even if label or
 * amount differ.
 */
package de.bramezo.verein.banking;

import de.bramezo.util.GUID;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.objects.VDouble;
import de.bramezo.validation.objects.VString;

import java.util.List;

public class BeitragsArt extends AbstractValidateableObjectContainer
{
	/**
	 * A fresh GUID per instance, unless setId replaces it.
	 */
	private GUID id = new GUID();
	private VString beitragsart = new VString();
	private VDouble betrag = new VDouble();

	public List<ValidateableObject<?>> getValidateableObjectsForCollector()
	{
		List<ValidateableObject<?>> ret = super.getValidateableObjectsForCollector();
		ret.add(beitragsart);
		ret.add(betrag);
		return ret;
	}

	@Override
	public String toString()
	{
		// Shows the label as the display text, for example in selection lists.
		return getBeitragsart().getValue();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		if (obj instanceof BeitragsArt)
		{
			BeitragsArt a = (BeitragsArt) obj;
			return a.getId().equals(getId());
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return getId().hashCode();
	}

	public GUID getId()
	{
		return id;
	}

	public VString getBeitragsart()
	{
		return beitragsart;
	}

	public VDouble getBetrag()
	{
		return betrag;
	}

	/**
	 * Changing the id changes hashCode, so an instance must not be re-keyed while it sits in a
	 * hash-based collection.
	 */
	public void setId(GUID id)
	{
		this.id = id;
	}
}
