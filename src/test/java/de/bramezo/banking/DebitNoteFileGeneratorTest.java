/*
 * Runs the DTAUS and SEPA debit file generators into a temporary folder and checks the written
 * files at fixed positions or by substrings. entry builds an AccountingEntry around a DebitNote
 * with a long purpose and a fixed mandate id, so each test varies only the owner, the account data
 * and the amount. The DTAUS file is read as ISO-8859-1 and measured in records of 128 characters.
 * The SEPA file is read as UTF-8 XML, and the rejected entries are checked in getFailedEntries in
 * input order with their error text.
 */
package de.bramezo.banking;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of the generators that the club's debit runs do not reach: DTAUS extension parts and
 * left-out entries, SEPA entries a bank would reject.
 */
public class DebitNoteFileGeneratorTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The purpose is longer than 27 characters, so DTAUS needs an extension part for it. Below, an
	 * amount of -1 makes an entry without an amount.
	 */
	private static AccountingEntry entry(String owner, String number, String bankCode, String iban, String bic, double amount)
	{
		DebitNote note = new DebitNote();
		note.getAccountOwner().setValue(owner);
		note.getNumber().setValue(number);
		note.getBankCode().setValue(bankCode);
		note.getIBAN().setValue(iban);
		note.getBIC().setValue(bic);
		note.getDesignatedUse().setValue("Jahresbeitrag 2030 für die Jugendfeuerwehr");
		note.setMandateId("0A1B2C3D-4E5F");
		AccountingEntry entry = new AccountingEntry();
		entry.setDebitNote(note);
		entry.setAmount(amount);
		return entry;
	}

	@Test
	public void dtausPutsLongTextsIntoExtensionPartsAndLeavesOutEntriesWithoutAccount() throws Exception
	{
		File file = folder.newFile("DTAUS0.TXT");
		DebitNoteFileGenerator gen = new DebitNoteFileGenerator();
		gen.setOutputFile(file);
		gen.setReceiverAccountNumber("137075030");
		gen.setReceiverBankCode("50010517");
		gen.setReceiverName("Förderverein der Freiwilligen Feuerwehr");
		// The first entry has only an account number and bank code, the second only an IBAN and
		// BIC, so DTAUS is expected to write one C record and leave the second entry out.
		gen.setAccountingEntries(Arrays.asList(entry("Jürgen Müller-Lüdenscheidt", "532013000", "37040044", "", "", 12.5),
				entry("Ohne Konto", "", "", "DE89370400440532013000", "COBADEFFXXX", 30)));
		gen.execute();

		String dtaus = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		// A, the C record in three sections of 128, E
		assertEquals(5 * 128, dtaus.length());
		// The C record takes characters 128 to 511 of the file.
		String c = dtaus.substring(128, 512);
		// 187 + an extension part of 29 for each text longer than 27: the debtor's name, the
		// purpose, the receiver's name; two in the second section, the third in the next
		assertEquals("0274C", c.substring(0, 5));
		assertEquals("JUERGEN MUELLER-LUEDENSCHEI", c.substring(93, 120));
		// Written with UE for ü, the owner's name has 29 characters. The first 27 fill the name
		// field and the remaining DT goes into extension part 01, so the count at position 185 is
		// 03.
		assertEquals("03", c.substring(185, 187));
		// After position 187, parts 01 and 02 take 58 of the 69 characters left in the second
		// section, which leaves 11 blanks; part 03 opens the third section.
		assertEquals(String.format("%-29s%-29s%11s", "01DT", "02 JUGENDFEUERWEHR", ""), c.substring(187, 256));
		assertEquals(String.format("%-29s", "03GEN FEUERWEHR"), c.substring(256, 285));
		assertTrue(dtaus.substring(512).startsWith("0128E     0000001"));
		// The info file gives the number of debits written and lists the name of the entry that
		// was left out.
		String info = new String(Files.readAllBytes(gen.getInfoFile().toPath()), StandardCharsets.UTF_8);
		assertTrue(info, info.contains("Anzahl der Lastschriften:     1"));
		assertTrue(info, info.contains("  Ohne Konto"));
	}

	@Test
	public void sepaLeavesOutEntriesWithoutAmountOrBic() throws Exception
	{
		File file = folder.newFile("SEPA.XML");
		SEPADebitNoteFileGenerator gen = new SEPADebitNoteFileGenerator();
		gen.setOutputFile(file);
		gen.setExecutionDate(new Date());
		gen.setReceiverName("Förderverein");
		gen.setReceiverAccountNumber("DE02500105170137075030");
		gen.setReceiverBankCode("INGDDEFFXXX");
		gen.setReceiverCreditorIdentifier("DE98ZZZ09999999999");
		// The entries without an amount and without a BIC are expected in getFailedEntries in this
		// order. The third has a spaced IBAN and a lowercase eight-character BIC, which the XML
		// should carry without spaces and in capitals.
		AccountingEntry noFee = entry("Ohne Beitrag", "", "", "DE89370400440532013000", "COBADEFFXXX", -1);
		AccountingEntry noBic = entry("Ohne BIC", "", "", "DE89370400440532013000", "", 30);
		AccountingEntry ok = entry("Jürgen Müller", "", "", "DE89 3704 0044 0532 0130 00", "cobadeff", 30);
		gen.setAccountingEntries(Arrays.asList(noFee, noBic, ok));
		gen.execute();

		assertEquals(2, gen.getFailedEntries().size());
		assertSame(noFee, gen.getFailedEntries().get(0).getEntry());
		assertEquals("Kein Betrag", gen.getFailedEntries().get(0).getError());
		assertSame(noBic, gen.getFailedEntries().get(1).getEntry());
		assertEquals("Keine BIC", gen.getFailedEntries().get(1).getError());
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<NbOfTxs>1</NbOfTxs>"));
		assertTrue(xml, xml.contains("<Nm>Juergen Mueller</Nm>"));
		assertTrue(xml, xml.contains("<IBAN>DE89370400440532013000</IBAN>"));
		assertTrue(xml, xml.contains("<BICFI>COBADEFF</BICFI>"));
		// Umlauts are expected written as ue, both in the name and in the purpose.
		assertTrue(xml, xml.contains("<Ustrd>Jahresbeitrag 2030 fuer die Jugendfeuerwehr</Ustrd>"));
	}
}
