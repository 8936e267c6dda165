/*
 * Holds a club's master data as validateable values (name, homepage, two board members, creditor
 * ID, booking date, designated use, auto-delete month) together with a debit-note bank account.
 * The validation collector reads the single values through getValidateableObjectsForCollector and
 * reaches the account as a nested container through getValidateableObjectContainersForCollector,
 * so the account's own fields are collected by the account itself. addDefaultPlausibilities
 * attaches format checks for the creditor ID, IBAN and BIC. The club's id is taken from the
 * authentication context passed to the public constructor.
 */
package de.bramezo.verein;

import de.bramezo.authentication.AuthenticationContext;
import de.bramezo.banking.Account;
import de.bramezo.banking.DebitNote;
import de.bramezo.banking.GlaeubigerIDPlausibility;
import de.bramezo.banking.IBANPlausibility;
import de.bramezo.util.GUID;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.ExcludeFromCollectingValidateables;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidateableObjectContainer;
import de.bramezo.validation.objects.VInteger;
import de.bramezo.validation.objects.VString;
import de.bramezo.verein.banking.BICPlausibility;

import java.util.List;

public class Verein extends AbstractValidateableObjectContainer
{
	private static final long serialVersionUID = -4324586845611558642L;
	private GUID id;
	private AuthenticationContext authenticationContext;
	private VString name = new VString(200, "");
	private VString homepage = new VString(200, "http://");
	@ExcludeFromCollectingValidateables
	private VMitglied vorsitzender = new VMitglied();
	@ExcludeFromCollectingValidateables
	private VMitglied schriftfuehrer = new VMitglied();
	private DebitNote account = new DebitNote();
	private VString glaeubigerID = new VString(35, "");
	private VString buchungsdatum = new VString(20, "1. Jul.");
	private VString designatedUse = new VString(40, "");
	private VInteger autoDeleteMonth = new VInteger(0, 0, 1000);

	public Verein(AuthenticationContext authenticationContext)
	{
		this();
		this.authenticationContext = authenticationContext;
		// The club reuses the context's GUID, so a club and its authentication context share one
		// id.
		id = authenticationContext.getId();
	}

	/**
	 * Private, so a Verein can only be created from outside with an authentication context; the
	 * public constructor chains through it.
	 */
	private Verein()
	{
	}

	@Override
	public List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean all)
	{
		List<ValidateableObjectContainer> ret = super.getValidateableObjectContainersForCollector(all);
		// The account is added as a container, not as a single value, so its IBAN and BIC are
		// reached through it rather than listed below.
		ret.add(account);
		return ret;
	}

	@Override
	public List<ValidateableObject<?>> getValidateableObjectsForCollector()
	{
		List<ValidateableObject<?>> ret = super.getValidateableObjectsForCollector();
		ret.add(name);
		ret.add(homepage);
		ret.add(glaeubigerID);
		ret.add(buchungsdatum);
		ret.add(designatedUse);
		// Both board members are listed here by hand, although their fields carry the exclusion
		// annotation.
		ret.add(vorsitzender);
		ret.add(schriftfuehrer);
		ret.add(autoDeleteMonth);
		return ret;
	}

	public void addDefaultPlausibilities()
	{
		super.addDefaultPlausibilities();
		// The instances are not kept; they are created only for what their constructors do, and
		// BICPlausibility, for one, validates at once.
		new GlaeubigerIDPlausibility(glaeubigerID);
		new IBANPlausibility(account.getIBAN());
		new BICPlausibility(account.getBIC());
	}
	public GUID getId()
	{
		return id;
	}

	public VString getName()
	{
		return name;
	}

	public Account getAccount()
	{
		return account;
	}

	public VMitglied getVorsitzender()
	{
		return vorsitzender;
	}

	public VMitglied getSchriftfuehrer()
	{
		return schriftfuehrer;
	}

	public VString getHomepage()
	{
		return homepage;
	}

	public VString getGlaeubigerID()
	{
		return glaeubigerID;
	}

	public VString getBuchungsdatum()
	{
		return buchungsdatum;
	}

	public VString getDesignatedUse()
	{
		return designatedUse;
	}

	public VInteger getAutoDeleteMonth()
	{
		return autoDeleteMonth;
	}
}
