package de.bramezo.banking;

import de.bramezo.authentication.User;
import de.bramezo.util.GUID;
import de.bramezo.validation.ValidateableObject;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Record of one debit: who made it, when, the amount, and the debit note as it was then.
 */
public class PaymentHistoryValue implements Serializable
{
	private static final long serialVersionUID = 4863364427366925114L;

	private GUID id = new GUID();
	private User user;
	private DebitNote currentDebitNote;
	/**
	 * A copy of the current note with its own id, so a later change of the account stays
	 * visible against it.
	 */
	private DebitNote debitNote;
	private Double amount;
	private Date creationDate;

	/**
	 * For the persistence layer.
	 */
	private PaymentHistoryValue()
	{
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public PaymentHistoryValue(User user, DebitNote current, double amount)
	{
		this.user = user;
		this.currentDebitNote = current;
		this.amount = amount;
		this.creationDate = new Date();
		debitNote = new DebitNote();
		List<ValidateableObject<?>> from = current.getValidateableObjectsForCollector();
		List<ValidateableObject<?>> to = debitNote.getValidateableObjectsForCollector();
		for (int i = 0; i < from.size(); i++)
		{
			ValidateableObject copy = to.get(i);
			copy.setValue(from.get(i).getValue(), false);
			copy.apply(false);
		}
		debitNote.setMandateId(current.getMandateId());
	}

	public GUID getId()
	{
		return id;
	}

	public DebitNote getCurrentDebitNote()
	{
		return currentDebitNote;
	}

	public DebitNote getDebitNote()
	{
		return debitNote;
	}
}
