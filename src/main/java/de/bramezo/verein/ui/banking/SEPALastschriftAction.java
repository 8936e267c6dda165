/*
 * Builds a SEPA direct-debit XML file and a matching CSV list for the current club's active
 * members who pay by direct debit. Session start enables the action only with the banking-edit
 * permission. On click, actionPerformed asks for the output file, execution date and member scope,
 * then createAccountingEntries (via findMitglieder) turns each qualifying member into a
 * MitgliedAccountingEntry and locks that member. The generator writes the XML, and the loop after
 * it writes the CSV and stores the updated mandate and a payment history record per entry. Member
 * locks are released per written entry and finally for the whole thread.
 */
package de.bramezo.verein.ui.banking;

import de.bramezo.authentication.SessionEvent;
import de.bramezo.authentication.SessionListener;
import de.bramezo.authentication.SessionManager;
import de.bramezo.authentication.User;
import de.bramezo.banking.AccountingEntry;
import de.bramezo.banking.PaymentHistoryValue;
import de.bramezo.banking.SEPADebitNoteFileGenerator;
import de.bramezo.configuration.Configuration;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.gui.DateSelector;
import de.bramezo.gui.renderer.AbstractMultiRenderer;
import de.bramezo.gui.selection.DefaultSelectionModel;
import de.bramezo.gui.selection.SelectionDialog;
import de.bramezo.log.Log;
import de.bramezo.opa.ComplexCondition;
import de.bramezo.opa.Condition;
import de.bramezo.opa.ConditionGroup;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.Operator;
import de.bramezo.opa.PersistenceException;
import de.bramezo.replication.Utilities;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.trizia.ui.WorkbenchWindow;
import de.bramezo.trizia.ui.actions.WorkbenchWindowAction;
import de.bramezo.util.rcp.ObjectLock;
import de.bramezo.validation.objects.VString;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.Verein;
import de.bramezo.verein.banking.BeitragsErweiterung;
import de.bramezo.verein.banking.Zahlweise;
import de.bramezo.verein.rcp.service.persistence.MitgliedDAO;
import de.bramezo.verein.ui.Constants;
import de.bramezo.verein.ui.Localize;
import de.bramezo.verein.ui.mitglied.MitgliedComparator;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class SEPALastschriftAction extends WorkbenchWindowAction implements SessionListener {
	private static final Log LOG = Log.getLogger(SEPALastschriftAction.class); 
	
	public SEPALastschriftAction() {
		super(Localize.getString("SEPALastschriftAction.text")); //$NON-NLS-1$
	}
	
	@Override
	public void init(WorkbenchWindow window) {
		// Enabling is left to sessionStarted, so the action's state follows each login.
		SessionManager.getInstance().addSessionListener(this);
	}

	@Override
	public void sessionStarted(SessionEvent evt) {
		// Without the banking-edit permission the action is disabled and its tooltip explains why;
		// with it the tooltip is cleared.
		boolean enabled = SessionManager.isAccessAllowed(Constants.EDIT_BANKING_PERMISSION);
		setEnabled(enabled);
		if(enabled) putValue(SHORT_DESCRIPTION, null);
		else putValue(SHORT_DESCRIPTION, Localize.getString("editBankingPermission.missing.text")); //$NON-NLS-1$
	}

	@Override
	public void sessionInvalidated(SessionEvent evt) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Configuration config = ConfigurationFactory.getInstance().getConfiguration("application");
		// The last used folder is remembered under sepa.directory, falling back to the working
		// directory.
		String dir = config.getString("sepa.directory", ".");
		JFileChooser fc = new JFileChooser();
		fc.setCurrentDirectory(new File(dir));
		fc.setSelectedFile(new File("./SEPA.XML")); //$NON-NLS-1$
		if(fc.showSaveDialog(Workbench.getActiveWindow()) != JFileChooser.APPROVE_OPTION) return;
		File outputFile = fc.getSelectedFile();
		if(outputFile == null) return;
		// The CSV sits next to the XML with ".csv" appended to the full name, so SEPA.XML gives
		// SEPA.XML.csv.
		File csv = new File(outputFile.getParentFile(), outputFile.getName() + ".csv");
		config.setString("sepa.directory", outputFile.getParentFile().getAbsolutePath());
		EntityManager em = EntityManager.getDefaultEntityManager();
		try {
			GregorianCalendar cal = new GregorianCalendar();
			// The proposed execution date is five days from now; the date dialog below lets the
			// user change it.
			cal.add(GregorianCalendar.DATE, 5);
			Date date = cal.getTime();
			SEPADebitNoteFileGenerator gen = new SEPADebitNoteFileGenerator();
			DateSelector dateSelector = new DateSelector(date);
			Image image = ImageIO.read(getClass().getResource("/icons/date.png"));
			date = dateSelector.showDialog(Workbench.getActiveWindow(), date, "Tag der Abbuchung", "<html>Wählen Sie den Tag an dem die <BR>Beiträge abgebucht werden sollen", image);
			gen.setExecutionDate(date);
			gen.setOutputFile(outputFile);
			// getVerein runs its own short transaction before the main transaction is opened.
			Verein verein = getVerein();
			gen.setReceiverAccountNumber(verein.getAccount().getIBAN().getValue());
			gen.setReceiverName(verein.getName().getValue());
			gen.setReceiverBankCode(verein.getAccount().getBIC().getValue());
			gen.setReceiverCreditorIdentifier(verein.getGlaeubigerID().getValue());
			int ret = JOptionPane.showConfirmDialog(Workbench.getActiveWindow(), "Sollen alle Beiträge eingezogen werden?", "Lastschrift einschränken", JOptionPane.YES_NO_CANCEL_OPTION);
			// Cancel or closing the dialog aborts here. Yes debits everyone, and No leads to a
			// member selection.
			if(ret == JOptionPane.CANCEL_OPTION || ret == JOptionPane.CLOSED_OPTION) return;
			// This transaction covers building the entries and storing the results; it is closed
			// after either branch below, or rolled back on cancel or exception.
			em.startTransaction();
			List<AccountingEntry> accountingEntries = createAccountingEntries(verein);
			// "No" lets the user restrict the debit to selected members
			if(ret == JOptionPane.NO_OPTION) {
				DefaultSelectionModel<AccountingEntry> model = new DefaultSelectionModel<>("Mitglieder");
				model.setData(accountingEntries);
				SelectionDialog<AccountingEntry> dlg = new SelectionDialog<>(Workbench.getActiveWindow(), model);
				dlg.setCellRenderer(Object.class, new AccountingEntryRenderer());
				dlg.setVisible(true);
				// A cancelled or empty selection rolls back the transaction opened above and ends here.
				if(!dlg.isClosedWithOK() || dlg.getSelectedRows() == null || dlg.getSelectedRows().length==0) {
					em.rollbackTransaction();
					return;
				}
				ArrayList<AccountingEntry> tmp = new ArrayList<>();
				// Selected row indices are used directly as indices into accountingEntries,
				// because the model was filled with that same list.
				int[] rows = dlg.getSelectedRows();
				for (int i = 0; i < rows.length; i++) {
					tmp.add(accountingEntries.get(rows[i]));
				}
				accountingEntries = tmp;
			}
			// Collects entries whose mandate reports that a prenotification is needed; if there is
			// any, no file is generated and only these members are listed.
			List<AccountingEntry> noPrenotification = new ArrayList<>();
			for (int i = 0; i < accountingEntries.size(); i++) {
				MitgliedAccountingEntry entry = (MitgliedAccountingEntry) accountingEntries.get(i);
				BeitragsErweiterung berw = entry.getMitglied().getErweiterung(BeitragsErweiterung.class);
				if(berw.getLastschrift().getPrenotificationNeeded().isTrue()) {
					noPrenotification.add(entry);
				}
			}
			if(0==noPrenotification.size()) {
				gen.setAccountingEntries(accountingEntries);
				gen.execute();
				// Entries the generator rejected are shown with member name and error, then
				// dropped, so they get no CSV row, no mandate update and no payment history.
				if(gen.getFailedEntries().size()>0) {
					DefaultSelectionModel<SEPADebitNoteFileGenerator.FailedEntry> model = new DefaultSelectionModel<SEPADebitNoteFileGenerator.FailedEntry>(new String[] {"Mitglied", "Fehler"}) {
						@Override
						public Object getValueAt(int rowIndex, int columnIndex) {
							Object value = null;
							// Each row holds a FailedEntry, read through column 0 of the base
							// model and split here into member name and error text.
							SEPADebitNoteFileGenerator.FailedEntry m = (SEPADebitNoteFileGenerator.FailedEntry) super.getValueAt(rowIndex, 0);
							if(columnIndex==0) {
								value = ((MitgliedAccountingEntry) m.getEntry()).getMitglied().getName();
							}else if(columnIndex==1) {
								value = m.getError();
							}
							return value;
						}
					};
					model.setData(gen.getFailedEntries());
					SelectionDialog<AccountingEntry> dlg = new SelectionDialog(Workbench.getActiveWindow(), model);
					dlg.setAllowNonSelection(true);
					dlg.setText(Localize.getString("sepa.accounts.failed.text"));
					dlg.setVisible(true);
					for (int i = 0; i < gen.getFailedEntries().size(); i++) {
						accountingEntries.remove(gen.getFailedEntries().get(i).getEntry());
					}
				}
				Date today = new Date();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csv)));
				writer.write("Vorname");
				writer.write(";");
				writer.write("Nachname");
				writer.write(";");
				writer.write("IBAN");
				writer.write(";");
				writer.write("Betrag");
				writer.write(";\r\n");
				// Amounts use the default locale's currency format.
				NumberFormat nf = NumberFormat.getCurrencyInstance();
				for (int i = 0; i < accountingEntries.size(); i++) {
					MitgliedAccountingEntry entry = (MitgliedAccountingEntry) accountingEntries.get(i);
					writer.write(entry.getMitglied().getVorname().getValue());
					writer.write(";");
					writer.write(entry.getMitglied().getNachname().getValue());
					writer.write(";");
					writer.write(entry.getDebitNote().getIBAN().getValue());
					writer.write(";");
					writer.write(nf.format(entry.getAmount()));
					writer.write(";\r\n");
					// After the file is written, each mandate is marked as no longer first use and
					// stamped with today's date, then the extension, the member and a new payment
					// history record are stored.
					entry.getDebitNote().getFirstUse().setValue(false);
					entry.getDebitNote().setLastUsed(today);
					em.store(entry.getMitglied().getErweiterung(BeitragsErweiterung.class), Integer.MAX_VALUE);
					Utilities.markAndStore(entry.getMitglied());
					PaymentHistoryValue phv = new PaymentHistoryValue(SessionManager.getInstance().getUser(), entry.getDebitNote(), entry.getAmount());
					em.store(phv, Integer.MAX_VALUE);
					// This member's lock, taken in createAccountingEntries, is released once its
					// changes are stored.
					ObjectLock.getInstance().unlock(em.getCacheKey(entry.getMitglied()), false);
				}
				writer.close();
			}else {
				// Members needing a prenotification are only listed; the generator is not run and
				// no CSV is written in this branch.
				DefaultSelectionModel<AccountingEntry> model = new DefaultSelectionModel<>("Mitglied", AccountingEntry.class);
				model.setData(noPrenotification);
				SelectionDialog<AccountingEntry> dlg = new SelectionDialog<AccountingEntry>(Workbench.getActiveWindow(), model);
				dlg.setAllowNonSelection(true);
				dlg.setText(Localize.getString("sepa.failed.noprenotification.text"));
				dlg.setCellRenderer(AccountingEntry.class, new AccountingEntryRenderer());
				dlg.setVisible(true);
			}
			em.closeTransaction();
			// Both files are opened with the desktop's default application only when they were
			// actually produced.
			if(0==noPrenotification.size()) {
				Desktop.getDesktop().open(outputFile);
				Desktop.getDesktop().open(csv);
			}
		} catch (Exception e1) {
			// Any failure, including in the dialogs or file writing, rolls back everything stored
			// in this transaction.
			LOG.error("", e1);
			try {
				em.rollbackTransaction();
			} catch (PersistenceException e2) {
				LOG.error("", e2);
			}
		}finally {
			// Releases every lock still held, such as for members left out by the selection,
			// rejected by the generator, or when no file was written.
			ObjectLock.getInstance().unlockAllCurrentThread();
		}
	}
	
	/**
	 * Loads the club bound to the logged-in user's authentication context id.
	 */
	private Verein getVerein() throws PersistenceException {
		Verein verein = null;
		EntityManager em = EntityManager.getDefaultEntityManager();
		em.startTransaction();
		User user = SessionManager.getInstance().getUser();
		verein = em.getByCondition(Verein.class, "authenticationContext_id='" + user.getContext().getId() + "'", Integer.MAX_VALUE);
		em.closeTransaction();
		return verein;
	}
	
	/**
	 * Builds one MitgliedAccountingEntry per active member paying by direct debit, filling
	 * mandate, last payment history, debtor name, designated use and amount. Each included member
	 * is locked here and stays locked until its entry is written or the calling action ends.
	 */
	private List<AccountingEntry> createAccountingEntries(Verein verein) throws Exception {
		List<AccountingEntry> entries = new ArrayList<AccountingEntry>();
		List<Mitglied> mitglieder = findMitglieder();
		EntityManager em = EntityManager.getDefaultEntityManager();
		em.startTransaction();
		for (Mitglied m : mitglieder) {
			// Extensions are loaded first because the payment method, fee and mandate below are
			// read from the BeitragsErweiterung.
			MitgliedDAO.getInstance().loadErweiterungen(m);
		}
		em.closeTransaction();
		Collections.sort(mitglieder, new MitgliedComparator());
		// Walking backwards lets members without direct debit be removed by index without skipping
		// the next one; as a result entries come out in reverse comparator order.
		for (int i = mitglieder.size()-1; i >= 0; i--) {
			Mitglied m = mitglieder.get(i);
			BeitragsErweiterung berw = m.getErweiterung(BeitragsErweiterung.class);
			if(!Zahlweise.LASTSCHRIFT.equals(berw.getZahlweise().getValue())) {
				mitglieder.remove(i);
				continue;
			}				
			em = EntityManager.getDefaultEntityManager();
			em.startTransaction();
			// The first record in the returned list, ordered by creation date, becomes the entry's
			// payment history; with none found it stays null.
			List<PaymentHistoryValue> history = em.getByConditionAsList(PaymentHistoryValue.class, "currentDebitNote_id='" + berw.getLastschrift().getId() + "' AND amount is not null", "creationDate", 1, Integer.MAX_VALUE);
			PaymentHistoryValue phv = null;
			if(history.size() > 0) phv = history.get(0);
			em.closeTransaction();
			ObjectLock.getInstance().lock(em.getCacheKey(m));
			
			
			MitgliedAccountingEntry entry = new MitgliedAccountingEntry(m);
			entry.setPaymentHistoryValue(phv);
			entry.setDebitNote(berw.getLastschrift());
			// The mandate's ultimate debtor is overwritten with the member's current name on every
			// run.
			berw.getLastschrift().getUltimateDebitor().setValue(m.getName());
			// -1 marks "no fee found". Example: fee type 30 plus individual 5 gives 35; only
			// individual 5 gives 0 + 5 = 5; neither keeps -1.
			double betrag = -1;
			if(berw.getBeitragsArt().isNotNull()) betrag = berw.getBeitragsArt().getValue().getBetrag().getValue();
			if(berw.getIndividualBeitrag().isNotNull()) {
				if(betrag < 0) betrag = 0;
				betrag += berw.getIndividualBeitrag().getValue();
			}
			VString designatedUse = berw.getLastschrift().getDesignatedUse();
			// The extension's pre-note listener is switched off while the designated use is set
			// and switched on again afterwards, so this text change does not reach it.
			berw.setPreNoteListenerEnabled(false);
			// The club's default text is "", which counts as none here.
			if(verein.getDesignatedUse().isNotEmpty()) {
				designatedUse.setValue(verein.getDesignatedUse().getValue());
			}else {
				designatedUse.setValue("Beitrag");
			}
			berw.setPreNoteListenerEnabled(true);
			entry.setAmount(betrag);
			entries.add(entry);
		}
		return entries;
	}
	
	/**
	 * Returns members with no exit date, no date of death and not flagged deleted; payment method
	 * is filtered later by the caller.
	 */
	private List<Mitglied> findMitglieder() throws PersistenceException {
		EntityManager em = EntityManager.getDefaultEntityManager();
		em.startTransaction();
		ComplexCondition complexQuery = new ComplexCondition(em, Mitglied.class);
		ConditionGroup cgroup = new ConditionGroup();
		Condition con = new Condition(null, "austrittsdatum", Operator.IS_NULL, "");
		cgroup.addCondition(con);
		con = new Condition(null, "verstorbenAm", Operator.IS_NULL, "");
		cgroup.addCondition(con);
		con = new Condition(null, "deleted", Operator.NOT_EQUAL, Boolean.TRUE);
		cgroup.addCondition(con);
		complexQuery.setConditions(cgroup);
		List<Mitglied> mitglieder = em.getByComplexCondition(complexQuery);
		em.closeTransaction();
		return mitglieder;
		
	}
	
	/**
	 * Ties an accounting entry to its member so the CSV, the stored updates and the dialogs can
	 * reach the member's name, extension and cache key.
	 */
	class MitgliedAccountingEntry extends AccountingEntry {
		private Mitglied mitglied;

		public MitgliedAccountingEntry(Mitglied m) {
			mitglied = m;
		}

		public Mitglied getMitglied() {
			return mitglied;
		}
	}
	
	/**
	 * Shows an entry in selection dialogs by its member's name.
	 */
	class AccountingEntryRenderer extends AbstractMultiRenderer<MitgliedAccountingEntry> {
		@Override
		public String toString(MitgliedAccountingEntry entry) {
			return entry.getMitglied().getName();
		}
	}
}
