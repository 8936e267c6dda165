package de.bramezo.banking;

/**
 * One amount to be debited from one debit note.
 */
public class AccountingEntry
{
	private DebitNote debitNote;
	private double amount;
	/**
	 * The latest earlier debit of this note, or null.
	 */
	private PaymentHistoryValue paymentHistoryValue;

	public DebitNote getDebitNote()
	{
		return debitNote;
	}

	public void setDebitNote(DebitNote debitNote)
	{
		this.debitNote = debitNote;
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public void setPaymentHistoryValue(PaymentHistoryValue paymentHistoryValue)
	{
		this.paymentHistoryValue = paymentHistoryValue;
	}
}
