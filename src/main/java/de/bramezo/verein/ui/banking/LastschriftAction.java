/*
 * Builds a debit note file for active members who pay by LASTSCHRIFT. A save dialog picks the
 * output file, and DebitNoteFileGenerator gets that file plus the receiver account, name and bank
 * code from the "application" configuration. createAccountingEntries then turns the members found
 * by findMitglieder into one MitgliedAccountingEntry each. The user collects either all entries or
 * a subset chosen in a SelectionDialog. The generator then runs, and its info file is opened on
 * the desktop. Any failure is only logged.
 */
package de.bramezo.verein.ui.banking;

import de.bramezo.banking.AccountingEntry;
import de.bramezo.banking.DebitNoteFileGenerator;
import de.bramezo.configuration.Configuration;
import de.bramezo.configuration.ConfigurationFactory;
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
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.validation.objects.VString;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.banking.BeitragsErweiterung;
import de.bramezo.verein.banking.Zahlweise;
import de.bramezo.verein.rcp.service.persistence.MitgliedDAO;
import de.bramezo.verein.ui.Localize;
import de.bramezo.verein.ui.mitglied.MitgliedComparator;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class LastschriftAction extends AbstractAction
{
    /**
     * Shows each entry by its member's name in the selection dialog; the cast only works for
     * entries built by createAccountingEntries.
     */
    class AccountingEntryRenderer extends AbstractMultiRenderer<AccountingEntry>
    {
        @Override
        public String toString(AccountingEntry object)
        {
            MitgliedAccountingEntry entry = (MitgliedAccountingEntry) object;
            return entry.getMitglied().getName();
        }
    }

    private static final Log LOG = Log.getLogger(LastschriftAction.class);

    public LastschriftAction()
    {
        super(Localize.getString("BuildLastschriftFileAction.text"));
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        DebitNoteFileGenerator gen = new DebitNoteFileGenerator();
        JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(new File("."));
        // Proposes a default file name in the current working directory; the user may change it.
        fc.setSelectedFile(new File("./DTAUS0.TXT"));
        // Cancelling the file chooser writes nothing.
        if (fc.showSaveDialog(Workbench.getActiveWindow()) != JFileChooser.APPROVE_OPTION)
        {
            return;
        }
        File outputFile = fc.getSelectedFile();
        gen.setOutputFile(outputFile);
        Configuration config = ConfigurationFactory.getInstance().getConfiguration("application");
        // A missing configuration key falls back to an empty string, which is passed to the
        // generator as it is.
        gen.setReceiverAccountNumber(config.getString("EMPFAENGER_KONTO", ""));
        gen.setReceiverName(config.getString("EMPFAENGER_NAME", ""));
        gen.setReceiverBankCode(config.getString("EMPFAENGER_BLZ", ""));
        try
        {
            List<AccountingEntry> accountingEntries = createAccountingEntries();
            // YES collects every entry, NO opens the selection dialog, and CANCEL or closing the
            // dialog leaves without writing anything.
            int ret = JOptionPane.showConfirmDialog(Workbench.getActiveWindow(), "Sollen alle Beitr\u00e4ge eingezogen werden?",
                    "Lastschrift einschr\u00e4nken", JOptionPane.YES_NO_CANCEL_OPTION);
            if (ret == JOptionPane.CANCEL_OPTION || ret == JOptionPane.CLOSED_OPTION)
            {
                return;
            }
            // Not all entries: let the user pick the ones to collect
            if (ret == JOptionPane.NO_OPTION)
            {
                DefaultSelectionModel<AccountingEntry> model = new DefaultSelectionModel<AccountingEntry>("");
                model.setData(accountingEntries);
                SelectionDialog<AccountingEntry> dlg = new SelectionDialog<AccountingEntry>(Workbench.getActiveWindow(), model);
                dlg.setCellRenderer(AccountingEntry.class, new AccountingEntryRenderer());
                dlg.setVisible(true);
                // The selection is read after setVisible returns; a null or empty selection ends
                // without writing a file.
                if (dlg.getSelectedRows() == null || dlg.getSelectedRows().length == 0)
                {
                    return;
                }
                ArrayList<AccountingEntry> tmp = new ArrayList<AccountingEntry>();
                int[] rows = dlg.getSelectedRows();
                // The model was filled with accountingEntries, so row indices map to it by
                // position: rows {0, 2} pick the first and third entries.
                for (int i = 0; i < rows.length; i++)
                {
                    tmp.add(accountingEntries.get(rows[i]));
                }
                accountingEntries = tmp;
            }
            gen.setAccountingEntries(accountingEntries);
            gen.execute();
            File info = gen.getInfoFile();
            try
            {
                // The debit file has already been written by now, so a failure to open the info
                // file is only logged.
                Desktop.getDesktop().open(info);
            }
            catch (IOException ex)
            {
                LOG.error("", ex);
            }
        }
        catch (Exception ex)
        {
            // Failures from loading, the dialogs or the generator are logged, and the user gets no
            // message.
            LOG.error("", ex);
        }

    }

    /**
     * Sorts the members with MitgliedComparator and walks them from the end, so the entries come
     * out in reverse comparator order. Each kept entry carries the member's Lastschrift and an
     * amount of the contribution type's amount plus any individual contribution.
     */
    private List<AccountingEntry> createAccountingEntries() throws Exception
    {
        List<AccountingEntry> entries = new ArrayList<AccountingEntry>();
        List<Mitglied> mitglieder = findMitglieder();
        Collections.sort(mitglieder, new MitgliedComparator());
        // Walking backwards lets index i be removed without shifting members that are not yet
        // visited.
        for (int i = mitglieder.size() - 1; i >= 0; i--)
        {
            Mitglied m = mitglieder.get(i);
            // The extensions are loaded first, since getErweiterung reads them.
            MitgliedDAO.getInstance().loadErweiterungen(m);
            BeitragsErweiterung berw = m.getErweiterung(BeitragsErweiterung.class);
            if (!Zahlweise.LASTSCHRIFT.equals(berw.getZahlweise().getValue()))
            {
                mitglieder.remove(i);
                continue;
            }
            MitgliedAccountingEntry entry = new MitgliedAccountingEntry(m);
            entry.setDebitNote(berw.getLastschrift());
            // Worked example: a type amount of 60.0 plus an individual contribution of 15.0 gives
            // 75.0; without an individual contribution the amount stays 60.0.
            double betrag = berw.getBeitragsArt().getValue().getBetrag().getValue();
            if (berw.getIndividualBeitrag().isNotNull())
            {
                betrag += berw.getIndividualBeitrag().getValue();
            }
            VString designatedUse = berw.getLastschrift().getDesignatedUse();
            // A null or empty designated use is set to "Jahresbeitrag" on the member's
            // Lastschrift.
            if (designatedUse.isNull() || designatedUse.getValue().length() == 0)
            {
                designatedUse.setValue("Jahresbeitrag");
            }
            entry.setAmount(betrag);
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Queries members with no exit date, no date of death and a deleted flag other than true. If
     * the query throws, closeTransaction is not reached.
     */
    private List<Mitglied> findMitglieder() throws PersistenceException
    {
        EntityManager em = EntityManager.getDefaultEntityManager();
        em.startTransaction();
        ComplexCondition complexQuery = new ComplexCondition(em, Mitglied.class);
        ConditionGroup cgroup = new ConditionGroup();
        Condition con = new Condition(null, "austrittsdatum", Operator.IS_NULL, "");
        cgroup.addCondition(con);
        con = new Condition(null, "verstorbenAm", Operator.IS_NULL, "");
        cgroup.addCondition(con);
        con = new Condition(null, "deleted", Operator.NOT_EQUAL, true);
        cgroup.addCondition(con);
        complexQuery.setConditions(cgroup);
        List<Mitglied> mitglieder = em.getByComplexCondition(complexQuery);
        em.closeTransaction();
        return mitglieder;
    }

    /**
     * Keeps the member next to the accounting data so the renderer can show the member's name.
     */
    class MitgliedAccountingEntry extends AccountingEntry
    {
        private Mitglied mitglied;

        public MitgliedAccountingEntry(Mitglied m)
        {
            mitglied = m;
        }

        public Mitglied getMitglied()
        {
            return mitglied;
        }
    }
}
