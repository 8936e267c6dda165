package de.bramezo.banking;

import de.bramezo.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes a DTAUS file of direct debits ("LK", Lastschriften Kunde) for the receiver's bank: an
 * A record, one C record per entry from the account number and bank code of its debit note, and
 * an E record with the counts and control sums. Beside it goes the info file
 * (Begleitzettel) that is signed and handed to the bank with the file.
 */
public class DebitNoteFileGenerator
{
	private static final Log LOG = Log.getLogger(DebitNoteFileGenerator.class);

	/**
	 * Text key 05000: debit under a direct debit authorisation.
	 */
	private static final String TEXT_KEY = "05000";

	protected File outputFile;
	protected String receiverAccountNumber;
	protected String receiverName;
	protected String receiverBankCode;
	protected List<AccountingEntry> accountingEntries = new ArrayList<AccountingEntry>();
	private File infoFile;

	public void setOutputFile(File outputFile)
	{
		this.outputFile = outputFile;
	}

	public void setReceiverAccountNumber(String receiverAccountNumber)
	{
		this.receiverAccountNumber = receiverAccountNumber;
	}

	public void setReceiverName(String receiverName)
	{
		this.receiverName = receiverName;
	}

	public void setReceiverBankCode(String receiverBankCode)
	{
		this.receiverBankCode = receiverBankCode;
	}

	public void setAccountingEntries(List<AccountingEntry> accountingEntries)
	{
		this.accountingEntries = accountingEntries;
	}

	/**
	 * The Begleitzettel written by the last execute().
	 */
	public File getInfoFile()
	{
		return infoFile;
	}

	/**
	 * Writes the DTAUS file and the info file. An entry without a numeric account number and bank
	 * code or without a positive amount cannot be debited by DTAUS: it is left out and named in
	 * the info file.
	 */
	public void execute() throws Exception
	{
		Date today = new Date();
		String receiverBlz = digits(receiverBankCode, 8);
		String receiverKonto = digits(receiverAccountNumber, 10);
		StringBuilder out = new StringBuilder();
		out.append("0128A").append("LK").append(receiverBlz).append("00000000");
		out.append(text(receiverName, 27)).append(new SimpleDateFormat("ddMMyy").format(today)).append(blanks(4));
		out.append(receiverKonto).append("0000000000").append(blanks(15)).append(blanks(8)).append(blanks(24)).append('1');
		int count = 0;
		long sumAccounts = 0;
		long sumBankCodes = 0;
		long sumCents = 0;
		List<AccountingEntry> leftOut = new ArrayList<AccountingEntry>();
		for (AccountingEntry entry : accountingEntries)
		{
			DebitNote note = entry.getDebitNote();
			String konto = trim(note.getNumber().getValue());
			String blz = trim(note.getBankCode().getValue());
			long cents = Math.round(entry.getAmount() * 100);
			if (!konto.matches("[0-9]{1,10}") || !blz.matches("[0-9]{8}") || cents <= 0)
			{
				LOG.warn("Lastschrift ohne Kontonummer, Bankleitzahl oder Betrag ausgelassen: " + debtorName(note));
				leftOut.add(entry);
				continue;
			}
			appendCRecord(out, blz, konto, cents, debtorName(note), trim(note.getDesignatedUse().getValue()), receiverBlz, receiverKonto);
			count++;
			sumAccounts += Long.parseLong(konto);
			sumBankCodes += Long.parseLong(blz);
			sumCents += cents;
		}
		out.append("0128E").append(blanks(5)).append(number(count, 7)).append(number(0, 13));
		out.append(number(sumAccounts, 17)).append(number(sumBankCodes, 17)).append(number(sumCents, 13)).append(blanks(51));
		try (OutputStream stream = new FileOutputStream(outputFile))
		{
			stream.write(out.toString().getBytes(StandardCharsets.ISO_8859_1));
		}
		infoFile = new File(outputFile.getAbsoluteFile().getParentFile(), outputFile.getName() + ".begleitzettel.txt");
		writeInfoFile(today, count, sumAccounts, sumBankCodes, sumCents, leftOut);
	}

	/**
	 * A C record: the constant part of 187 bytes and one 29-byte extension per further 27
	 * characters of the names and the purpose, laid out in sections of 128 bytes (the second
	 * takes the rest of the constant part and two extensions, each further one four).
	 */
	private void appendCRecord(StringBuilder out, String blz, String konto, long cents, String name, String purpose, String receiverBlz, String receiverKonto)
	{
		String debtor = transliterate(name);
		String receiver = transliterate(receiverName);
		String use = transliterate(purpose);
		List<String> extensions = new ArrayList<String>();
		addExtensions(extensions, "01", debtor, 1);
		addExtensions(extensions, "02", use, 13);
		addExtensions(extensions, "03", receiver, 1);
		StringBuilder c = new StringBuilder();
		c.append(number(187 + 29 * extensions.size(), 4)).append('C');
		c.append(receiverBlz).append(blz).append(number(Long.parseLong(konto), 10)).append("0000000000000");
		c.append(TEXT_KEY).append(' ').append(number(0, 11)).append(receiverBlz).append(receiverKonto);
		c.append(number(cents, 11)).append(blanks(3)).append(pad(debtor, 27)).append(blanks(8));
		c.append(pad(receiver, 27)).append(pad(use, 27)).append('1').append(blanks(2)).append(number(extensions.size(), 2));
		for (int i = 0; i < extensions.size(); i++)
		{
			if (i == 2 || i > 2 && (i - 2) % 4 == 0)
			{
				// close the section before: 11 blanks after the second part, 12 after four more
				c.append(blanks(i == 2 ? 11 : 12));
			}
			c.append(extensions.get(i));
		}
		int rest = c.length() % 128;
		if (rest != 0)
		{
			c.append(blanks(128 - rest));
		}
		out.append(c);
	}

	/**
	 * Adds the characters past the first 27 as extensions of the given type, 27 characters each.
	 */
	private static void addExtensions(List<String> extensions, String type, String text, int max)
	{
		for (int from = 27, n = 0; from < text.length() && n < max; from += 27, n++)
		{
			extensions.add(type + pad(text.substring(from), 27));
		}
	}

	private void writeInfoFile(Date today, int count, long sumAccounts, long sumBankCodes, long sumCents, List<AccountingEntry> leftOut) throws Exception
	{
		NumberFormat amount = NumberFormat.getNumberInstance(Locale.GERMANY);
		amount.setMinimumFractionDigits(2);
		amount.setMaximumFractionDigits(2);
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(infoFile), StandardCharsets.UTF_8))
		{
			writer.write("Begleitzettel\r\n");
			writer.write("Belegloser Datenträgeraustausch: Sammel-Einzugsauftrag (Lastschriften)\r\n\r\n");
			writer.write("Datei:                        " + outputFile.getName() + "\r\n");
			writer.write("Erstellungsdatum:             " + new SimpleDateFormat("dd.MM.yyyy").format(today) + "\r\n");
			writer.write("Auftraggeber:                 " + trim(receiverName) + "\r\n");
			writer.write("Bankleitzahl:                 " + trim(receiverBankCode) + "\r\n");
			writer.write("Kontonummer:                  " + trim(receiverAccountNumber) + "\r\n\r\n");
			writer.write("Anzahl der Lastschriften:     " + count + "\r\n");
			writer.write("Summe der Beträge:            " + amount.format(sumCents / 100.0) + " EUR\r\n");
			writer.write("Kontrollsumme Kontonummern:   " + sumAccounts + "\r\n");
			writer.write("Kontrollsumme Bankleitzahlen: " + sumBankCodes + "\r\n");
			if (leftOut.size() > 0)
			{
				writer.write("\r\nNicht enthalten (Kontonummer, Bankleitzahl oder Betrag fehlen):\r\n");
				for (AccountingEntry entry : leftOut)
				{
					writer.write("  " + debtorName(entry.getDebitNote()) + "\r\n");
				}
			}
			writer.write("\r\n\r\nOrt, Datum                    Unterschrift\r\n");
		}
	}

	/**
	 * The account owner, else the ultimate debtor (the member's name once a SEPA run set it).
	 */
	static String debtorName(DebitNote note)
	{
		String name = trim(note.getAccountOwner().getValue());
		if (name.length() == 0)
		{
			name = trim(note.getUltimateDebitor().getValue());
		}
		return name;
	}

	static String trim(String value)
	{
		return value == null ? "" : value.trim();
	}

	/**
	 * The DIN 66003 characters DTAUS allows: upper case, umlauts spelled out, others as blanks.
	 */
	private static String transliterate(String value)
	{
		String s = trim(value).toUpperCase(Locale.GERMANY).replace("Ä", "AE").replace("Ö", "OE").replace("Ü", "UE").replace("ß", "SS");
		return s.replaceAll("[^A-Z0-9 .,&\\-/+*$%]", " ");
	}

	private static String text(String value, int length)
	{
		return pad(transliterate(value), length);
	}

	private static String pad(String value, int length)
	{
		StringBuilder s = new StringBuilder(value.length() > length ? value.substring(0, length) : value);
		while (s.length() < length)
		{
			s.append(' ');
		}
		return s.toString();
	}

	private static String blanks(int length)
	{
		return pad("", length);
	}

	private static String number(long value, int length)
	{
		return String.format("%0" + length + "d", value);
	}

	/**
	 * A configured account number or bank code right-aligned with leading zeros.
	 */
	private static String digits(String value, int length)
	{
		String s = trim(value);
		return number(s.length() == 0 ? 0 : Long.parseLong(s), length);
	}
}
