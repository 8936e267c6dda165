/*
 * Runs the fee and debit note actions and pages of the club program against a ClubUi whose club
 * has bank data and one fee type, "Vollbeitrag" at 30. Afterwards the test reads back the files
 * the actions write and the rows they store. Each action runs in a FutureTask handed to
 * ClubUi.later. Meanwhile the test thread answers the modal dialogs in the order the action opens
 * them: waitFor finds a showing dialog by a component it holds, and close does a step on the event
 * thread and waits until the dialog has gone. get on the task then bounds the run to a set time
 * and rethrows the action's failures. payer makes the debit payers, and em is used in short
 * transactions.
 */
package de.bramezo.verein.ui.banking;

import static de.bramezo.verein.ui.ClubUi.find;
import static de.bramezo.verein.ui.ClubUi.onEdt;
import static de.bramezo.verein.ui.ClubUi.press;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bramezo.banking.DebitNote;
import de.bramezo.banking.PaymentHistoryValue;
import de.bramezo.configuration.Configuration;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.gui.DateSelector;
import de.bramezo.gui.selection.SelectionDialog;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.validation.ValidationResult.ValidationResultType;
import de.bramezo.validation.ui.VComboBox;
import de.bramezo.validation.ui.ValidateableComponent;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.Verein;
import de.bramezo.verein.banking.BeitragsArt;
import de.bramezo.verein.banking.BeitragsErweiterung;
import de.bramezo.verein.banking.Zahlweise;
import de.bramezo.verein.objects.Geschlecht;
import de.bramezo.verein.rcp.service.persistence.MitgliedDAO;
import de.bramezo.verein.ui.ClubUi;
import de.bramezo.verein.ui.mitglied.MitgliedEditor;

/**
 * Fees and debit notes as the club program runs them (ClubUi: its main window, the first
 * administrator logged in, a new H2 database), the club's bank data set, the dialogs answered as a
 * user would. Needs a display (xvfb-run) and a file opener for Desktop.open:
 * XDG_DATA_HOME=stubs/desktop-opener.
 */
public class BeitraegeTest
{
	/**
	 * Passed as the last argument of every store and query in this class.
	 */
	private static final int MAX = Integer.MAX_VALUE;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ClubUi ui;
	private EntityManager em;
	private Verein verein;
	private BeitragsArt vollbeitrag;
	/**
	 * The JVM-wide default locale from before the test, restored in tearDown.
	 */
	private Locale locale;

	@Before
	public void setUp() throws Exception
	{
		// the club's users work in German: amounts read "35,00 €"
		locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		ui = new ClubUi(folder.getRoot());
		em = ui.em;
		em.startTransaction();
		// The club row the new database already holds, loaded with an empty condition.
		verein = em.getByCondition(Verein.class, "", MAX);
		verein.getName().setValue("Feuerwehrverein Musterstadt");
		verein.getAccount().getIBAN().setValue("DE02500105170137075030");
		verein.getAccount().getBIC().setValue("INGDDEFFXXX");
		verein.getAccount().getBankName().setValue("Musterbank");
		verein.getGlaeubigerID().setValue("DE98ZZZ09999999999");
		em.store(verein, MAX);
		vollbeitrag = new BeitragsArt();
		vollbeitrag.getBeitragsart().setValue("Vollbeitrag");
		vollbeitrag.getBetrag().setValue(30.0);
		em.store(vollbeitrag, MAX);
		em.closeTransaction();
	}

	@After
	public void tearDown() throws Exception
	{
		ui.close();
		Locale.setDefault(locale);
	}

	@Test
	public void sepaFileDebitsThePayersFirstThenRecurringAndListsAWrongIban() throws Exception
	{
		// Anna pays 30 + 5 = 35 and Bernd 30. Carla is switched to cash, so she is not debited.
		Mitglied anna = payer("Anna", "Acker", "DE89370400440532013000", 5.0, false);
		Mitglied bernd = payer("Bernd", "Bauer", "DE89370400440532013001", null, false);
		setZahlweise(payer("Carla", "Christ", "DE02120300000000202051", null, false), Zahlweise.BAR);
		File xml = new File(folder.getRoot(), "SEPA.XML");
		// GregorianCalendar counts months from 0, so this is 15 January 2030, written as
		// 2030-01-15.
		Date day = new GregorianCalendar(2030, 0, 15).getTime();

		FutureTask<Void> run = runAction(SEPALastschriftAction.class);
		chooseFile(xml);
		chooseDate(day);
		answer(JOptionPane.YES_OPTION);
		// Bernd's IBAN fails its check digits: he is listed and left out
		Dialog failed = waitFor(SelectionDialog.class);
		assertEquals("Bernd Bauer", find(failed, JTable.class).get(0).getValueAt(0, 0));
		press("OK");
		// Waits at most 20 s for the action and rethrows what it threw.
		run.get(20, TimeUnit.SECONDS);

		Element tx = single(xml, "FRST");
		assertEquals("35.00", text(tx, "InstdAmt"));
		assertEquals("2030-01-15", text(tx.getParent(), "ReqdColltnDt"));
		assertEquals("DE89370400440532013000", text(tx, "DbtrAcct/Id/IBAN"));
		assertEquals(mandate(anna), text(tx, "DrctDbtTx/MndtRltdInf/MndtId"));
		// the club has no designated use of its own
		assertEquals("Beitrag", text(tx, "RmtInf/Ustrd"));
		assertEquals("DE98ZZZ09999999999", text(tx.getParent(), "CdtrSchmeId/Id/PrvtId/Othr/Id"));
		// The list next to the file, named like it plus ".csv". split drops the trailing empty
		// string, so a header and one row give two parts.
		String csv = new String(Files.readAllBytes(new File(folder.getRoot(), "SEPA.XML.csv").toPath()), StandardCharsets.UTF_8);
		assertTrue(csv, csv.startsWith("Vorname;Nachname;IBAN;Betrag;\r\nAnna;Acker;DE89370400440532013000;"));
		assertEquals(2, csv.split("\r\n").length);
		// One payment history row per debit; Bernd was left out, so he has none.
		assertEquals(1, history(anna).size());
		assertEquals(0, history(bernd).size());

		// the second run debits Anna as recurring; cancelling the selection writes nothing
		run = runAction(SEPALastschriftAction.class);
		chooseFile(xml);
		chooseDate(day);
		answer(JOptionPane.YES_OPTION);
		waitFor(SelectionDialog.class);
		press("OK");
		run.get(20, TimeUnit.SECONDS);
		assertEquals("35.00", text(single(xml, "RCUR"), "InstdAmt"));
		assertEquals(2, history(anna).size());

		// Removed so that the later runs visibly write no file.
		assertTrue(xml.delete());
		run = runAction(SEPALastschriftAction.class);
		chooseFile(xml);
		chooseDate(day);
		answer(JOptionPane.NO_OPTION);
		waitFor(SelectionDialog.class);
		press("Abbrechen");
		run.get(20, TimeUnit.SECONDS);
		assertFalse(xml.exists());
		assertEquals(2, history(anna).size());
		// getConnection throws PersistenceException when no transaction is open, so true means the
		// cancelled run left one open.
		assertFalse("a transaction is left open", onEdt(() -> hasTransaction()));
		// closing the question with the window's button debits nobody either
		run = runAction(SEPALastschriftAction.class);
		chooseFile(xml);
		chooseDate(day);
		// The question is closed with the title bar's button instead of being answered.
		closeWindow(waitFor(JOptionPane.class));
		run.get(20, TimeUnit.SECONDS);
		assertFalse(xml.exists());
		assertEquals(2, history(anna).size());

		// a changed account needs a prenotification first: Anna is listed, no file is written
		BeitragsErweiterung berw = anna.getErweiterung(BeitragsErweiterung.class);
		berw.getLastschrift().getIBAN().setValue("DE02120300000000202051");
		em.startTransaction();
		em.store(berw, MAX);
		em.closeTransaction();
		run = runAction(SEPALastschriftAction.class);
		chooseFile(xml);
		chooseDate(day);
		answer(JOptionPane.YES_OPTION);
		Dialog pending = waitFor(SelectionDialog.class);
		JTable table = find(pending, JTable.class).get(0);
		// The cell's text is read through its renderer, as the user sees it.
		assertEquals("Anna Acker", onEdt(() -> ((JLabel) table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0)).getText()));
		press("OK");
		run.get(20, TimeUnit.SECONDS);
		assertFalse(xml.exists());
		assertEquals(2, history(anna).size());
	}

	@Test
	public void changedAmountOfAContributionTypeAsksForANewPrenotification() throws Exception
	{
		Mitglied anna = payer("Anna", "Acker", "DE89370400440532013000", null, false);
		// The page is built and activated on the event thread, without a settings dialog around
		// it.
		BeitragsArtConfigurationPage page = onEdt(() ->
		{
			BeitragsArtConfigurationPage p = new BeitragsArtConfigurationPage();
			p.activate();
			return p;
		});
		editType(page, "+", "Jugend", "12");
		editType(page, "+", "Familie", "50");
		onEdt(() ->
		{
			// Entry 0 is the type the "..." edit changes. The result shows Vollbeitrag going from
			// 30 to 36, so entry 0 is Vollbeitrag.
			find(page, JList.class).get(0).setSelectedIndex(0);
			return null;
		});
		editType(page, "...", null, "36");
		onEdt(() ->
		{
			// save stores all three types; the changed amount is what flags Anna's debit note.
			page.save();
			return null;
		});

		em.startTransaction();
		List<BeitragsArt> arten = em.getByConditionAsList(BeitragsArt.class, "", MAX);
		BeitragsErweiterung berw = em.getByCondition(BeitragsErweiterung.class, "mitglied_id='" + anna.getId() + "'", MAX);
		em.closeTransaction();
		// A TreeMap, so toString lists the types sorted by name.
		Map<String, Double> betraege = new TreeMap<String, Double>();
		for(BeitragsArt art : arten)
		{
			betraege.put(art.getBeitragsart().getValue(), art.getBetrag().getValue());
		}
		assertEquals("{Familie=50.0, Jugend=12.0, Vollbeitrag=36.0}", betraege.toString());
		assertTrue(berw.getLastschrift().getPrenotificationNeeded().isTrue());
	}

	/**
	 * Presses the list's button and fills the type's dialog (a null name stays).
	 */
	private void editType(Container page, String button, String name, String betrag) throws Exception
	{
		// The click goes through later, because it opens a modal dialog. The FutureTask lets get
		// wait until the click has returned.
		FutureTask<Void> press = new FutureTask<Void>(() -> click(page, button), null);
		ClubUi.later(press);
		Dialog dlg = waitFor(BeitragsArtPanel.class);
		onEdt(() ->
		{
			// Field 0 is the type's name and field 1 its amount.
			List<JTextComponent> fields = find(dlg, JTextComponent.class);
			if(name != null)
			{
				type(fields.get(0), name);
			}
			type(fields.get(1), betrag);
			return null;
		});
		// OK on the option pane closes the type's dialog and takes the values.
		answer(JOptionPane.OK_OPTION);
		press.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void bankPageSavesThePaymentDataWithTheMemberAndFlagsAWrongIbanOrBic() throws Exception
	{
		Mitglied m = new Mitglied();
		m.getVorname().setValue("Dora");
		m.getNachname().setValue("Decker");
		// a type removed in the configuration is not offered
		BeitragsArt removed = new BeitragsArt();
		removed.getBeitragsart().setValue("Alt");
		removed.setDeleted(true);
		em.startTransaction();
		em.store(m, MAX);
		em.store(removed, MAX);
		em.closeTransaction();
		// addEditor runs on the event thread, and its result is cast to the member editor.
		MitgliedEditor editor = onEdt(() -> (MitgliedEditor) ui.window.addEditor(MitgliedEditor.ID, m));
		BeitragsPage page = find(editor, BeitragsPage.class).get(0);
		assertEquals(1, find(page, VComboBox.class).get(0).getItemCount());
		List<JTextComponent> fields = find(page, JTextComponent.class);
		// individual amount, IBAN, BIC, bank, account holder
		onEdt(() ->
		{
			// Chooses payment by debit and the first item of every combo box before the fields are
			// filled.
			click(page, "Lastschrift");
			for(VComboBox<?> combo : find(page, VComboBox.class))
			{
				combo.setSelectedIndex(0);
			}
			type(fields.get(0), "5");
			type(fields.get(1), "DE89370400440532013001");
			type(fields.get(2), "COBADEFF");
			// An IBAN ending in 001 is flagged. Then the IBAN ending in 000 passes, while the
			// nine-character BIC COBADEFFX is flagged.
			assertEquals(ValidationResultType.ERROR, result(fields.get(1)));
			type(fields.get(1), "DE89370400440532013000");
			type(fields.get(2), "COBADEFFX");
			assertEquals(ValidationResultType.OK, result(fields.get(1)));
			assertEquals(ValidationResultType.ERROR, result(fields.get(2)));
			type(fields.get(2), "COBADEFFXXX");
			type(fields.get(3), "Commerzbank");
			type(fields.get(4), "Dora Decker");
			// The window's save action stores the open editor, the bank page's data among it.
			ui.window.getAction("save").actionPerformed(null);
			return null;
		});

		em.startTransaction();
		BeitragsErweiterung berw = em.getByCondition(BeitragsErweiterung.class, "mitglied_id='" + m.getId() + "'", MAX);
		em.closeTransaction();
		assertEquals(Zahlweise.LASTSCHRIFT, berw.getZahlweise().getValue());
		assertEquals("Vollbeitrag", berw.getBeitragsArt().getValue().getBeitragsart().getValue());
		assertEquals(5.0, berw.getIndividualBeitrag().getValue(), 0);
		DebitNote note = berw.getLastschrift();
		assertEquals("DE89370400440532013000", note.getIBAN().getValue());
		assertEquals("COBADEFFXXX", note.getBIC().getValue());
		assertEquals("Commerzbank", note.getBankName().getValue());
		assertEquals("Dora Decker", note.getAccountOwner().getValue());
		// New debit data leaves the note waiting for a prenotification.
		assertTrue(note.getPrenotificationNeeded().isTrue());
	}

	private static ValidationResultType result(JTextComponent field)
	{
		// The most important validation result of the object behind the field.
		return ((ValidateableComponent<?>) field).getValidateableObject().getMostImportantValidationResult().getType();
	}

	@Test
	public void prenotificationLettersForThePayersWhoNeedOne() throws Exception
	{
		// Anna and Bernd need a prenotification and Carla does not; Anna also gets the first
		// information.
		Mitglied anna = payer("Anna", "Acker", "DE89370400440532013000", 5.0, true);
		Mitglied bernd = payer("Bernd", "Bauer", "DE02120300000000202051", null, true);
		Mitglied carla = payer("Carla", "Christ", "DE02500105170137075030", null, false);
		BeitragsErweiterung first = anna.getErweiterung(BeitragsErweiterung.class);
		first.getErstInfoNeeded().setValue(true);
		// Carla is made chair and Bernd secretary, and the club is stored with them.
		verein.getVorsitzender().setValue(carla);
		verein.getSchriftfuehrer().setValue(bernd);
		em.startTransaction();
		em.store(first, MAX);
		em.store(verein, MAX);
		em.closeTransaction();
		// One second earlier, so a file time stored coarser than milliseconds is not taken as
		// older than the run.
		long start = System.currentTimeMillis() - 1000;

		// The action opens no dialog here; get waits at most 20 s.
		runAction(PrenotificationAction.class).get(20, TimeUnit.SECONDS);

		File odt = null;
		// Takes the newest sepa_prenote*.odt in the temporary directory that was changed after
		// start.
		for(File f : new File(System.getProperty("java.io.tmpdir")).listFiles((dir, n) -> n.startsWith("sepa_prenote") && n.endsWith(".odt")))
		{
			if(f.lastModified() >= start && (odt == null || f.lastModified() > odt.lastModified()))
			{
				odt = f;
			}
		}
		assertNotNull("no letters written", odt);
		String content;
		// An ODT is a zip archive, and its text is in content.xml.
		try(ZipFile zip = new ZipFile(odt))
		{
			content = new String(zip.getInputStream(zip.getEntry("content.xml")).readAllBytes(), StandardCharsets.UTF_8);
		}
		// getStringValue joins all text nodes without separators, which is why "Herr Bauer,wir"
		// has no space.
		String text = DocumentHelper.parseText(content).getRootElement().getStringValue();
		// No placeholder is left unreplaced.
		assertFalse(text, text.contains("${") || text.contains("$$"));
		// one letter each for Anna and Bernd, Anna's with the first information
		assertEquals(2, count(text, "SEPA-Lastschrift: Vorabinformation"));
		assertEquals(1, count(text, "wir stellen den Einzug"));
		// Counted in the raw XML; two page breaks.
		assertEquals(2, count(content, "lodfPageBreak\""));
		assertTrue(text, text.contains("Guten Tag Frau Acker,"));
		assertTrue(text, text.contains("Mandatsreferenz: " + mandate(anna)));
		assertTrue(text, text.contains("IBAN: DE89370400440532013000, BIC: COBADEFFXXX"));
		assertTrue(text, text.contains("Mandatsreferenz: " + mandate(bernd)));
		assertTrue(text, text.contains("IBAN: DE02120300000000202051"));
		assertFalse(text, text.contains(mandate(carla)));
		assertTrue(text, text.contains("Empfänger: Feuerwehrverein Musterstadt, IBAN DE02500105170137075030, BIC INGDDEFFXXX, Musterbank"));
		assertTrue(text, text.contains("Gläubiger-ID: DE98ZZZ09999999999"));
		// the type's amount plus Anna's individual one; without the first information the
		// sentence follows the greeting
		assertTrue(text, text.contains("Wir ziehen den Beitrag von 35,00\u00a0€"));
		// Bernd has no individual amount, so he pays the type's 30.
		assertTrue(text, text.contains("Herr Bauer,wir ziehen den Beitrag von 30,00\u00a0€"));
		em.startTransaction();
		// After the letters, both payers' prenotification and first information flags are cleared.
		for(Mitglied m : new Mitglied[] { anna, bernd })
		{
			BeitragsErweiterung berw = em.getByCondition(BeitragsErweiterung.class, "mitglied_id='" + m.getId() + "'", MAX);
			assertFalse(berw.getLastschrift().getPrenotificationNeeded().isTrue());
			assertFalse(berw.getErstInfoNeeded().isTrue());
		}
		em.closeTransaction();
	}

	private static int count(String text, String part)
	{
		// The limit -1 keeps trailing empty strings, so "aXbX" split on X gives three parts and a
		// count of 2. part is read as a regular expression.
		return text.split(part, -1).length - 1;
	}

	@Test
	public void dtausFileAndItsInfoFileFromTheDebitNotes() throws Exception
	{
		payer("Anna", "Acker", "DE89370400440532013000", 5.0, false);
		payer("Bernd", "Bauer", "DE02120300000000202051", null, false);
		setZahlweise(payer("Carla", "Christ", "DE02500105170137075030", null, false), Zahlweise.BAR);
		// The receiver's account, name and bank code that the file's records carry.
		Configuration config = ConfigurationFactory.getInstance().getConfiguration("application");
		config.setString("EMPFAENGER_KONTO", "137075030");
		config.setString("EMPFAENGER_NAME", "FF Musterstadt");
		config.setString("EMPFAENGER_BLZ", "50010517");
		File dtaus = new File(folder.getRoot(), "DTAUS0.TXT");

		// a cancelled file choice or a question closed with the window's button writes nothing
		FutureTask<Void> run = runAction(LastschriftAction.class);
		Dialog cancelled = waitFor(JFileChooser.class);
		JFileChooser chooser = find(cancelled, JFileChooser.class).get(0);
		// Cancelled even though a file was set, so nothing may be written.
		close(cancelled, () ->
		{
			chooser.setSelectedFile(dtaus);
			chooser.cancelSelection();
		});
		run.get(20, TimeUnit.SECONDS);
		run = runAction(LastschriftAction.class);
		chooseFile(dtaus);
		closeWindow(waitFor(JOptionPane.class));
		run.get(20, TimeUnit.SECONDS);
		assertFalse(dtaus.exists());

		run = runAction(LastschriftAction.class);
		chooseFile(dtaus);
		answer(JOptionPane.YES_OPTION);
		run.get(20, TimeUnit.SECONDS);

		// ISO-8859-1 maps each byte to one char, so the length counts bytes: 6 × 128 = 768.
		String file = new String(Files.readAllBytes(dtaus.toPath()), StandardCharsets.ISO_8859_1);
		// A record, two C records of two sections each, E record
		assertEquals(128 * 6, file.length());
		// The name is written in capitals.
		assertTrue(file, file.startsWith("0128ALK5001051700000000FF MUSTERSTADT"));
		// debtor's bank code and account, text key, receiver's bank code and account, cents, name
		assertTrue(file, file.contains("C50010517" + "37040044" + "0532013000" + "0000000000000" + "05000 " + "00000000000" + "50010517" + "0137075030"
				+ "00000003500" + "   ANNA ACKER "));
		assertTrue(file, file.contains("C50010517" + "12030000" + "0000202051" + "0000000000000" + "05000 " + "00000000000" + "50010517" + "0137075030"
				+ "00000003000" + "   BERND BAUER "));
		assertTrue(file, file.contains("FF MUSTERSTADT             JAHRESBEITRAG"));
		// count, control sums of the accounts and bank codes, sum of the cents
		assertEquals("0128E     0000002" + "0000000000000" + "00000000532215051" + "00000000049070044" + "0000000006500", file.substring(128 * 5, 128 * 5 + 77));
		String info = new String(Files.readAllBytes(new File(folder.getRoot(), "DTAUS0.TXT.begleitzettel.txt").toPath()), StandardCharsets.UTF_8);
		// 35,00 + 30,00 = 65,00 EUR for the two debits.
		assertTrue(info, info.contains("Anzahl der Lastschriften:     2"));
		assertTrue(info, info.contains("Summe der Beträge:            65,00 EUR"));
	}

	/**
	 * A Lastschrift payer with the given IBAN, the Vollbeitrag plus an individual amount, and the
	 * prenotification done or not.
	 */
	private Mitglied payer(String vorname, String nachname, String iban, Double individuell, boolean prenotificationNeeded) throws Exception
	{
		Mitglied m = new Mitglied();
		m.getVorname().setValue(vorname);
		m.getNachname().setValue(nachname);
		// Bernd is male and the others are female, which gives the "Herr" and "Frau" greetings of
		// the letters.
		m.getGeschlecht().setValue("Bernd".equals(vorname) ? Geschlecht.MAENNLICH : Geschlecht.WEIBLICH);
		// Loads the member's extensions, so getErweiterung returns a BeitragsErweiterung to fill.
		MitgliedDAO.getInstance().loadErweiterungen(m);
		BeitragsErweiterung berw = m.getErweiterung(BeitragsErweiterung.class);
		berw.getZahlweise().setValue(Zahlweise.LASTSCHRIFT);
		berw.getBeitragsArt().setValue(vollbeitrag);
		berw.getIndividualBeitrag().setValue(individuell);
		DebitNote note = berw.getLastschrift();
		note.getIBAN().setValue(iban);
		note.getBIC().setValue("COBADEFFXXX");
		note.getBankName().setValue("Commerzbank");
		note.getAccountOwner().setValue(vorname + " " + nachname);
		// Cut from the IBAN. For DE89370400440532013000 the bank code is chars 4 to 11, 37040044,
		// and the account number is the rest, 0532013000.
		note.getNumber().setValue(iban.substring(12));
		note.getBankCode().setValue(iban.substring(4, 12));
		note.getPrenotificationNeeded().setValue(prenotificationNeeded);
		em.startTransaction();
		em.store(m, MAX);
		em.store(berw, MAX);
		em.closeTransaction();
		return m;
	}

	private void setZahlweise(Mitglied m, Zahlweise zahlweise) throws Exception
	{
		BeitragsErweiterung berw = m.getErweiterung(BeitragsErweiterung.class);
		berw.getZahlweise().setValue(zahlweise);
		em.startTransaction();
		em.store(berw, MAX);
		em.closeTransaction();
	}

	private static String mandate(Mitglied m)
	{
		return m.getErweiterung(BeitragsErweiterung.class).getLastschrift().getMandateId();
	}

	private List<PaymentHistoryValue> history(Mitglied m) throws Exception
	{
		// The history rows are found by the id of the member's debit note.
		String note = m.getErweiterung(BeitragsErweiterung.class).getLastschrift().getId().toString();
		em.startTransaction();
		List<PaymentHistoryValue> list = em.getByConditionAsList(PaymentHistoryValue.class, "currentDebitNote_id='" + note + "'", MAX);
		em.closeTransaction();
		return list;
	}

	private boolean hasTransaction()
	{
		try
		{
			em.getConnection();
			return true;
		}
		catch (PersistenceException ex)
		{
			return false;
		}
	}

	/**
	 * The only transaction of the file, in the payment block of the sequence type.
	 */
	private static Element single(File xml, String sequenceType) throws Exception
	{
		Document doc = DocumentHelper.parseText(new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8));
		Element root = doc.getRootElement();
		// The file must use the pain.008.001.08 namespace, with one payment block of the given
		// sequence type holding one transaction.
		assertEquals("urn:iso:std:iso:20022:tech:xsd:pain.008.001.08", root.getNamespaceURI());
		List<Element> blocks = root.element("CstmrDrctDbtInitn").elements("PmtInf");
		assertEquals(1, blocks.size());
		assertEquals(sequenceType, text(blocks.get(0), "PmtTpInf/SeqTp"));
		List<Element> txs = blocks.get(0).elements("DrctDbtTxInf");
		assertEquals(1, txs.size());
		assertEquals("1", text(root.element("CstmrDrctDbtInitn").element("GrpHdr"), "NbOfTxs"));
		return txs.get(0);
	}

	private static String text(Element e, String path)
	{
		// Walks the path one child element at a time; a missing element ends in a
		// NullPointerException.
		for(String name : path.split("/"))
		{
			e = e.element(name);
		}
		return e.getTextTrim();
	}

	// --- the user's side of the dialogs

	private static FutureTask<Void> runAction(Class<? extends Action> actionClass) throws Exception
	{
		// Needs a public constructor without arguments.
		Action action = actionClass.getConstructor().newInstance();
		FutureTask<Void> task = new FutureTask<Void>(() -> action.actionPerformed(null), null);
		ClubUi.later(task);
		return task;
	}

	private static void chooseFile(File file) throws Exception
	{
		Dialog dlg = waitFor(JFileChooser.class);
		JFileChooser chooser = find(dlg, JFileChooser.class).get(0);
		// Approving a selected file closes the chooser's dialog.
		close(dlg, () ->
		{
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	private static void chooseDate(Date date) throws Exception
	{
		Dialog dlg = waitFor(DateSelector.class);
		// Sets the date, then disposes of the dialog itself.
		close(dlg, () ->
		{
			find(dlg, DateSelector.class).get(0).setDate(date);
			dlg.dispose();
		});
	}

	private static void answer(int option) throws Exception
	{
		Dialog dlg = waitFor(JOptionPane.class);
		// Setting the option pane's value closes its dialog.
		close(dlg, () -> find(dlg, JOptionPane.class).get(0).setValue(option));
	}

	/**
	 * Closes the dialog with the window's close button.
	 */
	private static void closeWindow(Dialog dlg) throws Exception
	{
		close(dlg, () -> dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING)));
	}

	/**
	 * Types the text into the field as a user would: the value follows on the key's release.
	 */
	private static void type(JTextComponent field, String text)
	{
		field.setText(text);
		KeyEvent release = new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a');
		// The listeners are called directly, not through the event queue, so the value has
		// followed before type returns; callers run it on the event thread.
		for(KeyListener listener : field.getKeyListeners())
		{
			listener.keyReleased(release);
		}
	}

	private static void click(Container c, String text)
	{
		// Clicks the first button with the text, and fails the test if there is none.
		for(AbstractButton b : find(c, AbstractButton.class))
		{
			if(text.equals(b.getText()))
			{
				b.doClick();
				return;
			}
		}
		fail("no button " + text);
	}

	/**
	 * Does the step on the event thread and waits until the dialog is gone.
	 */
	private static void close(Dialog dlg, Runnable step) throws Exception
	{
		onEdt(() ->
		{
			step.run();
			return null;
		});
		// Waits up to 100 × 50 ms, 5 s, and returns quietly if the dialog is still showing.
		for(int i = 0; i < 100 && dlg.isShowing(); i++)
		{
			Thread.sleep(50);
		}
	}

	/**
	 * The showing modal dialog that holds such a component.
	 */
	private static Dialog waitFor(Class<? extends Component> content) throws Exception
	{
		// Tries for up to 200 × 50 ms, 10 s, and returns the first showing dialog in
		// Window.getWindows() that is such a component or holds one.
		for(int i = 0; i < 200; i++)
		{
			for(Window w : Window.getWindows())
			{
				if(w instanceof Dialog && w.isShowing() && (content.isInstance(w) || !find(w, content).isEmpty()))
				{
					return (Dialog) w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog with " + content.getSimpleName());
	}
}
