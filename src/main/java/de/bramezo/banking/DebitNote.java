/*
 * The account, mandate and purpose fields of a debit note, held as V-objects and collected for
 * validation, plus a mandate id and the date the note was last used. A listener on IBAN, BIC,
 * owner and purpose sets prenotificationNeeded on a temporary change while preNoteListenerEnabled
 * is true. The listener is added in the constructor and again in initialized().
 * setPreNoteListenerEnabled switches it off or on without removing it.
 */
package de.bramezo.banking;

import de.bramezo.util.AttributeChangeEvent;
import de.bramezo.util.AttributeChangeListener;
import de.bramezo.util.GUID;
import de.bramezo.util.InitializedObject;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.objects.VBoolean;
import de.bramezo.validation.objects.VString;

import java.util.Date;
import java.util.List;

/**
 * The account and mandate data of one direct debit. Identity is the GUID alone.
 */
public class DebitNote extends AbstractValidateableObjectContainer implements Account, InitializedObject
{
	private static final long serialVersionUID = -2737069466829530957L;

	/**
	 * The note's identity: equals and hashCode use only this.
	 */
	private GUID id = new GUID();
	private VString number = new VString(10, "");
	private VString bankCode = new VString(8, "");
	private VString bankName = new VString(100, "");
	private VString accountOwner = new VString(70, "");
	private VString iban = new VString(34, "");
	private VString bic = new VString(11, "");
	private VString designatedUse = new VString(140, "");
	private VString ultimateDebitor = new VString(70, "");
	private VBoolean prenotificationNeeded = new VBoolean(false);
	/**
	 * True until the first debit; SEPA marks that one as first use.
	 */
	private VBoolean firstUse = new VBoolean(true);
	/**
	 * lastUsed and mandateId are plain fields, so the validation collector does not include them.
	 */
	private Date lastUsed;
	private String mandateId;
	/**
	 * Not stored: each rebuilt note starts with the listener on.
	 */
	private transient boolean preNoteListenerEnabled;

	public DebitNote()
	{
		// A new note gets its listener here; a note rebuilt from the database gets it again in
		// initialized().
		addPreNoteListener();
	}

	/**
	 * Called after the note was rebuilt from the database, whose V-objects have no listeners.
	 */
	@Override
	public void initialized()
	{
		addPreNoteListener();
	}

	/**
	 * A change of the data the debtor was told about (account, owner, purpose) needs a new
	 * prenotification before the next debit.
	 */
	private void addPreNoteListener()
	{
		// Set before the listener is attached, so it takes effect at once. This one flag governs
		// every listener added to this note.
		preNoteListenerEnabled = true;
		AttributeChangeListener listener = new AttributeChangeListener()
		{
			@Override
			public void attributeChanged(AttributeChangeEvent event)
			{
				// prenotificationNeeded is not among the watched fields, so setting it does not
				// call the listener again.
				if (preNoteListenerEnabled && event.getType() == AttributeChangeEvent.Type.TEMPORARY_CHANGE)
				{
					prenotificationNeeded.setValue(true);
				}
			}
		};
		// number, bankCode, bankName and ultimateDebitor are not watched: changing them leaves
		// prenotificationNeeded as it was.
		iban.addAttributeChangedListener(listener);
		bic.addAttributeChangedListener(listener);
		accountOwner.addAttributeChangedListener(listener);
		designatedUse.addAttributeChangedListener(listener);
	}

	@Override
	public List<ValidateableObject<?>> getValidateableObjectsForCollector()
	{
		// All ten V-fields are collected, including the two flags; id, lastUsed and mandateId are
		// not.
		List<ValidateableObject<?>> ret = super.getValidateableObjectsForCollector();
		ret.add(number);
		ret.add(bankCode);
		ret.add(bankName);
		ret.add(accountOwner);
		ret.add(iban);
		ret.add(bic);
		ret.add(designatedUse);
		ret.add(ultimateDebitor);
		ret.add(prenotificationNeeded);
		ret.add(firstUse);
		return ret;
	}

	public GUID getId()
	{
		return id;
	}

	@Override
	public VString getIBAN()
	{
		return iban;
	}

	@Override
	public VString getBIC()
	{
		return bic;
	}

	@Override
	public VString getBankName()
	{
		return bankName;
	}

	@Override
	public VString getBankCode()
	{
		return bankCode;
	}

	@Override
	public VString getNumber()
	{
		return number;
	}

	@Override
	public VString getAccountOwner()
	{
		return accountOwner;
	}

	public VString getDesignatedUse()
	{
		return designatedUse;
	}

	public VString getUltimateDebitor()
	{
		return ultimateDebitor;
	}

	public VBoolean getPrenotificationNeeded()
	{
		return prenotificationNeeded;
	}

	public VBoolean getFirstUse()
	{
		return firstUse;
	}

	public void setLastUsed(Date lastUsed)
	{
		this.lastUsed = lastUsed;
	}

	public String getMandateId()
	{
		return mandateId;
	}

	public void setMandateId(String mandateId)
	{
		this.mandateId = mandateId;
	}

	/**
	 * Only the flag changes; a later initialized() sets it back to true.
	 */
	public void setPreNoteListenerEnabled(boolean enabled)
	{
		preNoteListenerEnabled = enabled;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// Two notes with the same GUID are equal whatever their account data.
		if (obj instanceof DebitNote)
			return ((DebitNote) obj).id.equals(id);
		return false;
	}

	@Override
	public int hashCode()
	{
		return id.hashCode();
	}
}
