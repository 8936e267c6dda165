package de.bramezo.banking;

import de.bramezo.validation.objects.VString;

/**
 * A bank account, in the old form (number, bank code) and in the SEPA form (IBAN, BIC).
 */
public interface Account
{
	VString getIBAN();

	VString getBIC();

	VString getBankName();

	VString getBankCode();

	VString getNumber();

	VString getAccountOwner();
}
