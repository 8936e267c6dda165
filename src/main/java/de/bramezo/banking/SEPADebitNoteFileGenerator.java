/*
 * Builds the SEPA debit file from the inherited accounting entries and receiver data, with the
 * execution date and creditor identifier set here first. execute() runs check() on each entry,
 * keeps the failures, splits the rest into first and recurring debits, then writes the group
 * header and one PmtInf block per non-empty group through the add() helpers. text() and id() fit
 * free text and identifiers to the allowed characters and lengths, and amount() and sum() round to
 * cents. The file is written to outputFile only after the whole document is built.
 */
package de.bramezo.banking;

import de.bramezo.validation.ValidationResult.ValidationResultType;
import de.bramezo.validation.objects.VString;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Writes a SEPA core direct debit initiation (ISO 20022 pain.008.001.08, the version German banks
 * take since November 2025) for the receiver (the creditor): one payment information block per sequence type, FRST for debit notes still in
 * their first use, RCUR for the others. Entries that a bank would reject are not written and are
 * listed in getFailedEntries().
 */
public class SEPADebitNoteFileGenerator extends DebitNoteFileGenerator
{
	private static final String NAMESPACE = "urn:iso:std:iso:20022:tech:xsd:pain.008.001.08";

	/**
	 * DebitNote keeps no date of signature; the German direct debit authorisations became SEPA
	 * mandates on 1 February 2014, so that date stands for every mandate.
	 */
	private static final String MANDATE_SIGNATURE_DATE = "2014-02-01";

	/**
	 * Must be set before execute(), because each payment block formats it as the requested
	 * collection date.
	 */
	private Date executionDate;
	private String receiverCreditorIdentifier;
	private List<FailedEntry> failedEntries = new ArrayList<FailedEntry>();
	/**
	 * Every element is created in this namespace through add(), so the whole document shares the
	 * pain.008 namespace.
	 */
	private Namespace ns = Namespace.get(NAMESPACE);

	/**
	 * An entry left out of the file and why.
	 */
	public static class FailedEntry
	{
		private AccountingEntry entry;
		private String error;

		public FailedEntry(AccountingEntry entry, String error)
		{
			this.entry = entry;
			this.error = error;
		}

		public AccountingEntry getEntry()
		{
			return entry;
		}

		public String getError()
		{
			return error;
		}
	}

	public void setExecutionDate(Date executionDate)
	{
		this.executionDate = executionDate;
	}

	public void setReceiverCreditorIdentifier(String receiverCreditorIdentifier)
	{
		this.receiverCreditorIdentifier = receiverCreditorIdentifier;
	}

	public List<FailedEntry> getFailedEntries()
	{
		return failedEntries;
	}

	@Override
	public void execute() throws Exception
	{
		// Replaced on each run, so getFailedEntries() holds only the failures of the latest
		// execute().
		failedEntries = new ArrayList<FailedEntry>();
		List<AccountingEntry> first = new ArrayList<AccountingEntry>();
		List<AccountingEntry> recurring = new ArrayList<AccountingEntry>();
		for (AccountingEntry entry : accountingEntries)
		{
			// An entry goes into exactly one of three lists: failed, first or recurring.
			String error = check(entry);
			if (error != null)
			{
				failedEntries.add(new FailedEntry(entry, error));
			}
			else if (entry.getDebitNote().getFirstUse().isTrue())
			{
				first.add(entry);
			}
			else
			{
				recurring.add(entry);
			}
		}
		Date now = new Date();
		// The time down to milliseconds makes the message id, which also prefixes both payment
		// information ids, e.g. MSG20250304101530123-FRST.
		String msgId = "MSG" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(now);
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement(new QName("Document", ns));
		root.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		Element initn = add(root, "CstmrDrctDbtInitn");
		Element header = add(initn, "GrpHdr");
		add(header, "MsgId", msgId);
		add(header, "CreDtTm", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(now));
		// Failed entries are left out of both the count and the control sum, so the header matches
		// the transactions actually written.
		add(header, "NbOfTxs", String.valueOf(first.size() + recurring.size()));
		add(header, "CtrlSum", sum(first).add(sum(recurring)).toPlainString());
		add(add(header, "InitgPty"), "Nm", text(receiverName, 70));
		// If a group is empty, addPaymentInformation returns at once, so a file with only
		// recurring debits has a single PmtInf.
		addPaymentInformation(initn, msgId + "-FRST", "FRST", first);
		addPaymentInformation(initn, msgId + "-RCUR", "RCUR", recurring);
		// The stream is closed by try-with-resources even when writing fails, and the exception
		// goes to the caller.
		try (OutputStream out = new FileOutputStream(outputFile))
		{
			XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
			writer.write(doc);
			writer.flush();
		}
	}

	/**
	 * Why the bank could not debit the entry, or null.
	 */
	private String check(AccountingEntry entry)
	{
		DebitNote note = entry.getDebitNote();
		String iban = trim(note.getIBAN().getValue()).replace(" ", "");
		String bic = trim(note.getBIC().getValue()).replace(" ", "").toUpperCase(Locale.ROOT);
		// The checks run in order and the first one that fails gives the message, so an entry with
		// amount 0 and no IBAN is reported as "Kein Betrag".
		if (entry.getAmount() <= 0)
		{
			return "Kein Betrag";
		}
		if (iban.length() == 0)
		{
			return "Keine IBAN";
		}
		// IBANPlausibility validates in its constructor, so its result is ready at once: a country
		// code, check digits and modulo 97, and 22 characters for DE.
		if (new IBANPlausibility(new VString(34, iban)).getResult().getType() != ValidationResultType.OK)
		{
			return "IBAN ungültig: " + iban;
		}
		// Accepts 8 or 11 characters: six letters, two letters or digits, and an optional branch
		// code of three.
		if (!bic.matches("[A-Z]{6}[A-Z0-9]{2}([A-Z0-9]{3})?"))
		{
			// An empty BIC also fails the pattern, so the length tells the two messages apart.
			return bic.length() == 0 ? "Keine BIC" : "BIC ungültig: " + bic;
		}
		if (trim(note.getMandateId()).length() == 0)
		{
			return "Keine Mandatsreferenz";
		}
		if (debtorName(note).length() == 0)
		{
			return "Kein Kontoinhaber";
		}
		return null;
	}

	private void addPaymentInformation(Element initn, String id, String sequenceType, List<AccountingEntry> entries)
	{
		if (entries.size() == 0)
		{
			return;
		}
		Element pmtInf = add(initn, "PmtInf");
		add(pmtInf, "PmtInfId", id);
		add(pmtInf, "PmtMtd", "DD");
		add(pmtInf, "NbOfTxs", String.valueOf(entries.size()));
		add(pmtInf, "CtrlSum", sum(entries).toPlainString());
		Element type = add(pmtInf, "PmtTpInf");
		add(add(type, "SvcLvl"), "Cd", "SEPA");
		add(add(type, "LclInstrm"), "Cd", "CORE");
		add(type, "SeqTp", sequenceType);
		add(pmtInf, "ReqdColltnDt", new SimpleDateFormat("yyyy-MM-dd").format(executionDate));
		add(add(pmtInf, "Cdtr"), "Nm", text(receiverName, 70));
		add(add(add(pmtInf, "CdtrAcct"), "Id"), "IBAN", trim(receiverAccountNumber).replace(" ", "").toUpperCase(Locale.ROOT));
		add(add(add(pmtInf, "CdtrAgt"), "FinInstnId"), "BICFI", trim(receiverBankCode).replace(" ", "").toUpperCase(Locale.ROOT));
		add(pmtInf, "ChrgBr", "SLEV");
		Element other = add(add(add(add(pmtInf, "CdtrSchmeId"), "Id"), "PrvtId"), "Othr");
		add(other, "Id", trim(receiverCreditorIdentifier).replace(" ", "").toUpperCase(Locale.ROOT));
		add(add(other, "SchmeNm"), "Prtry", "SEPA");
		// Joined to the mandate id for the end-to-end id, e.g. mandate M-1 collected on 4 March
		// 2025 gives M-1-20250304.
		String day = new SimpleDateFormat("yyyyMMdd").format(executionDate);
		for (AccountingEntry entry : entries)
		{
			DebitNote note = entry.getDebitNote();
			Element tx = add(pmtInf, "DrctDbtTxInf");
			add(add(tx, "PmtId"), "EndToEndId", id(note.getMandateId() + "-" + day));
			add(tx, "InstdAmt", amount(entry.getAmount()).toPlainString()).addAttribute("Ccy", "EUR");
			Element mandate = add(add(tx, "DrctDbtTx"), "MndtRltdInf");
			add(mandate, "MndtId", id(note.getMandateId()));
			add(mandate, "DtOfSgntr", MANDATE_SIGNATURE_DATE);
			add(add(add(tx, "DbtrAgt"), "FinInstnId"), "BICFI", trim(note.getBIC().getValue()).replace(" ", "").toUpperCase(Locale.ROOT));
			String name = text(debtorName(note), 70);
			add(add(tx, "Dbtr"), "Nm", name);
			add(add(add(tx, "DbtrAcct"), "Id"), "IBAN", trim(note.getIBAN().getValue()).replace(" ", "").toUpperCase(Locale.ROOT));
			String ultimate = text(note.getUltimateDebitor().getValue(), 70);
			// The ultimate debtor is written only when it adds something, meaning it is not empty
			// and not the same as the debtor name.
			if (ultimate.length() > 0 && !ultimate.equals(name))
			{
				add(add(tx, "UltmtDbtr"), "Nm", ultimate);
			}
			String purpose = text(note.getDesignatedUse().getValue(), 140);
			if (purpose.length() > 0)
			{
				add(add(tx, "RmtInf"), "Ustrd", purpose);
			}
		}
	}

	private Element add(Element parent, String name)
	{
		return parent.addElement(new QName(name, ns));
	}

	private Element add(Element parent, String name, String text)
	{
		Element el = add(parent, name);
		el.setText(text);
		return el;
	}

	private static BigDecimal amount(double value)
	{
		// BigDecimal.valueOf uses the double's decimal text, so 12.345 becomes 12.35 and 7.5
		// becomes 7.50.
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP);
	}

	private static BigDecimal sum(List<AccountingEntry> entries)
	{
		// Starts at scale 2, so an empty list gives "0.00" and not "0".
		BigDecimal sum = BigDecimal.ZERO.setScale(2);
		for (AccountingEntry entry : entries)
		{
			sum = sum.add(amount(entry.getAmount()));
		}
		return sum;
	}

	/**
	 * Text in the SEPA character set, umlauts spelled out, cut to the length allowed.
	 */
	private static String text(String value, int length)
	{
		String s = trim(value).replace("Ä", "Ae").replace("Ö", "Oe").replace("Ü", "Ue").replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
		// Other characters become blanks and runs of blanks collapse, e.g. "Müller & Söhne"
		// becomes "Mueller Soehne".
		s = s.replaceAll("[^A-Za-z0-9/?:().,'+ \\-]", " ").replaceAll(" +", " ").trim();
		// Trimmed again after cutting, so a blank at the cut position does not end the text.
		return s.length() > length ? s.substring(0, length).trim() : s;
	}

	/**
	 * An identifier (mandate, end to end): the SEPA characters without blanks, at most 35.
	 */
	private static String id(String value)
	{
		// Unlike text(), blanks are removed too and umlauts are dropped, not spelled out: "AB 12"
		// becomes "AB12".
		String s = trim(value).replaceAll("[^A-Za-z0-9/?:().,'+\\-]", "");
		return s.length() > 35 ? s.substring(0, 35) : s;
	}
}
