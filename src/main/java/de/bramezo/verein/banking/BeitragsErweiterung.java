/*
 * Extends a member with contribution data: the chosen contribution type, an individual amount, the
 * payment method (BAR by default), a debit-note record and a first-info flag. The selected
 * BeitragsArt is handed to the collector as a nested container, and a listener reports when the
 * selection changes so the collector can swap the old container for the new one.
 * addDefaultPlausibilities ties the bank-field length checks to the payment method, so they only
 * bite under LASTSCHRIFT. setMitglied derives the debit mandate id from the member id.
 */
package de.bramezo.verein.banking;

import de.bramezo.banking.DebitNote;
import de.bramezo.banking.IBANPlausibility;
import de.bramezo.util.AttributeChangeEvent;
import de.bramezo.util.AttributeChangeListener;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidateableObjectContainer;
import de.bramezo.validation.objects.VBoolean;
import de.bramezo.validation.objects.VDouble;
import de.bramezo.validation.plausibilities.NotNullPlausibility;
import de.bramezo.verein.Localize;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.MitgliedsErweiterung;

import java.io.Serializable;
import java.util.List;

public class BeitragsErweiterung extends MitgliedsErweiterung implements Serializable
{
	private static final long serialVersionUID = 6122797014386342482L;
	private VBeitragsArt beitragsart = new VBeitragsArt();
	private VDouble individualBeitrag = new VDouble();
	private VZahlweise zahlweise = new VZahlweise(Zahlweise.BAR);
	private DebitNote lastschrift = new DebitNote();
	private VBoolean erstInfoNeeded = new VBoolean(false);

	public BeitragsErweiterung()
	{
		beitragsart.addAttributeChangedListener(
				new AttributeChangeListener()
				{
					@Override
					public void attributeChanged(AttributeChangeEvent event)
					{
						// Passes old and new BeitragsArt as container change, matching the nested
						// container added in getValidateableObjectContainersForCollector.
						fireValidateableObjectContainerChanged((ValidateableObjectContainer) event.getOldValue(), (ValidateableObjectContainer) event.getNewValue());
					}
				}
		);
	}

	/**
	 * Clears the value of every collected validateable object, drops the debit-note record and
	 * marks the extension deleted; lastschrift is null afterwards, so methods that use it expect
	 * to run before this.
	 */
	public void delete()
	{
		List<ValidateableObject<?>> vobjects = getValidateableObjects();
		for(int i = 0; i < vobjects.size(); i++)
		{
			vobjects.get(i).setValue(null);
		}
		lastschrift = null;
		setDeleted(true);
	}

	public void addDefaultPlausibilities()
	{
		super.addDefaultPlausibilities();
		// Account number (at least 3) and bank code (at least 8) are only required under
		// LASTSCHRIFT while the IBAN is empty.
		new MinLengthWithLastschriftWithoutIBAN(zahlweise, lastschrift.getNumber(), lastschrift.getIBAN(), 3, Localize.getString("kontonummer.minlength.error.text"));
		new MinLengthWithLastschriftWithoutIBAN(zahlweise, lastschrift.getBankCode(), lastschrift.getIBAN(), 8, Localize.getString("blz.minlength.error.text"));

		// Bank name (3), BIC (8) and IBAN (16) minimum lengths apply whenever the payment method
		// is LASTSCHRIFT.
		new MinLengthWithLastschrift(zahlweise, lastschrift.getBankName(), 3, Localize.getString("bankname.minlength.error.text"));
		new MinLengthWithLastschrift(zahlweise, lastschrift.getBIC(), 8, Localize.getString("bic.minlength.error.text"));
		new MinLengthWithLastschrift(zahlweise, lastschrift.getIBAN(), 16, Localize.getString("iban.minlength.error.text"));

		new NotNullPlausibility(zahlweise, Localize.getString("zahlweise.notnull.text"));

		new NotNullPlausibility(beitragsart, Localize.getString("beitragsart.notnull.text"));
		// The IBAN and BIC format checks are not bound to the payment method.
		new IBANPlausibility(lastschrift.getIBAN());
		new BICPlausibility(lastschrift.getBIC());
	}
	
	public List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean all)
	{
		List<ValidateableObjectContainer> ret = super.getValidateableObjectContainersForCollector(all);
		BeitragsArt value = beitragsart.getValue();
		// A contribution type is nested only once one is selected.
		if (value != null)
			ret.add(value);
		ret.add(lastschrift);
		return ret;
	}


	public List<ValidateableObject<?>> getValidateableObjectsForCollector()
	{
		List<ValidateableObject<?>> ret = super.getValidateableObjectsForCollector();
		ret.add(beitragsart);
		ret.add(erstInfoNeeded);
		ret.add(individualBeitrag);
		ret.add(zahlweise);
		return ret;
	}

	public void setMitglied(Mitglied mitglied)
	{
		super.setMitglied(mitglied);
		// Takes the first 13 characters of the member id's text and upper-cases them, for example
		// "3f2a9c1e-7b4d-..." gives "3F2A9C1E-7B4D"; an id text shorter than 13 characters makes
		// substring throw.
		String mandateId = mitglied.getId().toString().substring(0, 13).toUpperCase();
		lastschrift.setMandateId(mandateId);
	}

	public VBeitragsArt getBeitragsArt()
	{
		return beitragsart;
	}

	public VDouble getIndividualBeitrag()
	{
		return individualBeitrag;
	}

	public VZahlweise getZahlweise()
	{
		return zahlweise;
	}

	public DebitNote getLastschrift()
	{
		return lastschrift;
	}

	public VBoolean getErstInfoNeeded()
	{
		return erstInfoNeeded;
	}

	public void setPreNoteListenerEnabled(boolean active)
	{
		lastschrift.setPreNoteListenerEnabled(active);
	}
}
