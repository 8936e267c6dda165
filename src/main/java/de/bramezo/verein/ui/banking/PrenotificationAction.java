/*
 * Produces SEPA prenotification letters as one ODT document. The action is enabled according to
 * the banking permission when a session starts. On use, findMitglieder selects active members who
 * pay by LASTSCHRIFT, still need a prenotification and have an IBAN and BIC, and it locks each
 * one. A template chosen by the user is filled once per member and the copies are joined with page
 * breaks. The result is saved to a temporary file and opened. processMitglied clears each member's
 * prenotification and first-info flags and stores them, so a member is not selected again.
 * Failures roll the transaction back, and the locks are released on every path.
 */
package de.bramezo.verein.ui.banking;

import de.bramezo.authentication.SessionEvent;
import de.bramezo.authentication.SessionListener;
import de.bramezo.authentication.SessionManager;
import de.bramezo.authentication.User;
import de.bramezo.lodf.Document;
import de.bramezo.lodf.Paragraph;
import de.bramezo.log.Log;
import de.bramezo.opa.ComplexCondition;
import de.bramezo.opa.Condition;
import de.bramezo.opa.ConditionGroup;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.Operator;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.trizia.ui.WorkbenchWindow;
import de.bramezo.trizia.ui.actions.WorkbenchWindowAction;
import de.bramezo.trizia.ui.print.PrintDocument;
import de.bramezo.trizia.ui.print.PrintUtilities;
import de.bramezo.util.rcp.ObjectLock;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.Verein;
import de.bramezo.verein.banking.BeitragsErweiterung;
import de.bramezo.verein.banking.Zahlweise;
import de.bramezo.verein.objects.Geschlecht;
import de.bramezo.verein.rcp.service.persistence.MitgliedDAO;
import de.bramezo.verein.ui.Constants;
import de.bramezo.verein.ui.Localize;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class PrenotificationAction extends WorkbenchWindowAction implements SessionListener
{
    private static final Log LOG = Log.getLogger(PrenotificationAction.class);
    /**
     * Currency format of the default locale, used only for the BEITRAG placeholder.
     */
    private NumberFormat     eurFormat;

    public PrenotificationAction()
    {
        super(Localize.getString("PrenotificationAction.text"));
        eurFormat = NumberFormat.getCurrencyInstance();
        putValue(SHORT_DESCRIPTION, Localize.getString("PrenotificationAction.tooltip"));
    }

    @Override
    public void init(WorkbenchWindow window)
    {
        // Only registers for session events; the enabled state is set when a session starts.
        SessionManager.getInstance().addSessionListener(this);
    }

    @Override
    public void sessionStarted(SessionEvent evt)
    {
        // When access is allowed the tooltip is cleared; otherwise it explains the missing
        // permission, replacing the tooltip set in the constructor.
        boolean enabled = SessionManager.isAccessAllowed(Constants.EDIT_BANKING_PERMISSION);
        setEnabled(enabled);
        if (enabled)
        {
            putValue(SHORT_DESCRIPTION, null);
        }
        else
        {
            putValue(SHORT_DESCRIPTION, Localize.getString("editBankingPermission.missing.text"));
        }
    }

    /**
     * Ending a session leaves the enabled state and the tooltip as they are.
     */
    @Override
    public void sessionInvalidated(SessionEvent evt)
    {
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        List<Mitglied> mitglieder = null;
        try
        {
            // This transaction spans the whole run; it is closed only on success and rolled back
            // in the catch block.
            EntityManager em = EntityManager.getDefaultEntityManager();
            em.startTransaction();
            mitglieder = findMitglieder();
            for (Mitglied m : mitglieder)
            {
                MitgliedDAO.getInstance().loadErweiterungen(m);
            }
            if (mitglieder.size() > 0)
            {
                Verein verein = getVerein();
                // Loads the secretary's and chairman's extensions, because replaceParameters reads
                // their BeitragsErweiterung for the S_ and V_ placeholders.
                if (verein.getSchriftfuehrer().isNotNull())
                {
                    MitgliedDAO.getInstance().loadErweiterungen(verein.getSchriftfuehrer().getValue());
                }
                if (verein.getVorsitzender().isNotNull())
                {
                    MitgliedDAO.getInstance().loadErweiterungen(verein.getVorsitzender().getValue());
                }
                // The last member is filled first, and the loop below then takes the rest from the
                // end. The letters therefore appear in reverse query order.
                Mitglied m = mitglieder.remove(mitglieder.size() - 1);
                m = getDeep(m);
                
                PrintDocument pdoc = PrintUtilities.selectPrintableDocument("documents/sepa");
                // If no template is chosen, nothing is written, and the member locks are still
                // released in the finally block.
                if (pdoc != null)
                {
                    InputStream in = pdoc.getUrl().openStream();
                    Document doc = Document.open(in);
                    in.close();
                    processMitglied(doc, m, verein);
                    // Before each further member, a page break is added after the current content.
                    // A fresh copy of the template is then opened, filled and appended, because
                    // placeholders are replaced in place and can be filled only once per copy.
                    for (int i = mitglieder.size() - 1; i >= 0; i--)
                    {
                        doc.pageBreakAfter(null);
                        m = mitglieder.remove(i);
                        m = getDeep(m);
                        in = pdoc.getUrl().openStream();
                        Document doc2 = Document.open(in);
                        in.close();
                        processMitglied(doc2, m, verein);
                        doc.concat(doc2);
                        doc2.close();
                    }
                    File file = File.createTempFile("sepa_prenote", ".odt");
                    doc.save(file);
                    // The temporary file is removed when the JVM exits, after the desktop has
                    // opened it.
                    file.deleteOnExit();
                    doc.close();
                    Desktop.getDesktop().open(file);
                }
            }
            else
            {
                JOptionPane.showMessageDialog(Workbench.getActiveWindow(),
                        Localize.getString("prenotification.notneeded.text"));
            }
            em.closeTransaction();
        }
        catch (Exception e1)
        {
            LOG.error("", e1);
            EntityManager em = EntityManager.getDefaultEntityManager();
            try
            {
                em.rollbackTransaction();
            }
            catch (PersistenceException e2)
            {
                LOG.error("", e2);
            }
        }
        finally
        {
            // Releases the locks that findMitglieder took for this thread, on success, failure or
            // early exit alike.
            ObjectLock.getInstance().unlockAllCurrentThread();
        }
    }

    /**
     * Reloads the member with unlimited depth and then loads its extensions again, because
     * processMitglied reads the BeitragsErweiterung.
     */
    private Mitglied getDeep(Mitglied m) throws Exception
    {
        EntityManager em = EntityManager.getDefaultEntityManager();
        em.startTransaction();
        m = em.getDeep(m, Integer.MAX_VALUE);
        // The member is loaded anew without its extensions, which processMitglied reads.
        MitgliedDAO.getInstance().loadErweiterungen(m);
        em.closeTransaction();
        return m;
    }

    /**
     * Finds the club whose authenticationContext_id matches the context of the current session
     * user, loaded with unlimited depth.
     */
    private Verein getVerein() throws PersistenceException
    {
        Verein verein = null;
        EntityManager em = EntityManager.getDefaultEntityManager();
        em.startTransaction();
        User user = SessionManager.getInstance().getUser();
        verein = em.getByCondition(Verein.class, "authenticationContext_id='" + user.getContext().getId() + "'",
                Integer.MAX_VALUE);
        em.closeTransaction();
        return verein;
    }

    /**
     * Fills the member, club, chairman (V_) and secretary (S_) placeholders, removes the
     * first-info block when it is not needed, and stores the cleared flags.
     */
    private void processMitglied(Document doc, Mitglied m, Verein verein) throws PersistenceException
    {
        // The member's fields must be filled first: the chairman and secretary calls below also
        // replace the unprefixed bank and BEITRAG placeholders, and these have already been filled
        // with the member's values.
        replaceParameters(doc, m, "");
        doc.replaceText("\\$\\{EMPFAENGER_NAME\\}", verein.getName().getValue());
        doc.replaceText("\\$\\{EMPFAENGER_BIC\\}", verein.getAccount().getBIC().getValue());
        doc.replaceText("\\$\\{EMPFAENGER_IBAN\\}", verein.getAccount().getIBAN().getValue());
        doc.replaceText("\\$\\{EMPFAENGER_BANK\\}", verein.getAccount().getBankName().getValue());
        doc.replaceText("\\$\\{HOMEPAGE\\}", verein.getHomepage().getValue());
        doc.replaceText("\\$\\{BUCHUNGSDATUM\\}", verein.getBuchungsdatum().getValue());
        doc.replaceText("\\$\\{GLAEUBIGER_ID\\}", verein.getGlaeubigerID().getValue());

        // A null chairman or secretary leaves their prefixed placeholders untouched, because
        // replaceParameters returns on null.
        replaceParameters(doc, verein.getVorsitzender().getValue(), "V_");
        replaceParameters(doc, verein.getSchriftfuehrer().getValue(), "S_");

        BeitragsErweiterung berw = m.getErweiterung(BeitragsErweiterung.class);
        EntityManager em = EntityManager.getDefaultEntityManager();
        // Without first info: drop the paragraphs between the markers and lowercase
        // the first letter of the next paragraph that starts with a capital
        if (!berw.getErstInfoNeeded().isTrue())
        {
            List<Paragraph> paras = doc.getParagraphs();
            for (int i = 0; i < paras.size(); i++)
            {
                Paragraph p = paras.get(i);
                if (p.getText().contains("ERSTINFO_START"))
                {
                    for (i++; i < paras.size(); i++)
                    {
                        p = paras.get(i);
                        if (p.getText().contains("ERSTINFO_ENDE"))
                        {
                            for (i++; i < paras.size(); i++)
                            {
                                p = paras.get(i);
                                String t = p.getText().trim();
                                if (t.length() > 0 && t.charAt(0) >= 'A' && t.charAt(0) <= 'Z')
                                {
                                    p.replaceText("^" + t.charAt(0), "" + Character.toLowerCase(t.charAt(0)));
                                    break;
                                }
                            }
                            break;
                        }
                        doc.deleteParagraph(p);
                    }
                }
            }
        }
        // The marker text is stripped in both cases, so when first info is needed its block stays
        // and only the markers disappear.
        doc.replaceText("\\$\\$ERSTINFO_START\\$\\$", "");
        doc.replaceText("\\$\\$ERSTINFO_ENDE\\$\\$", "");
        // Both flags are set to false before the store, so the stored values no longer match the
        // prenotificationNeeded condition in findMitglieder.
        berw.getLastschrift().getPrenotificationNeeded().setValue(false);
        berw.getErstInfoNeeded().setValue(false);
        em.store(berw, Integer.MAX_VALUE);
        berw.getLastschrift().getPrenotificationNeeded().apply(true);
        berw.getErstInfoNeeded().apply(true);
    }

    /**
     * Replaces one person's fields under the given prefix; a null person changes nothing. ANREDE
     * is replaced only when a gender is set: MAENNLICH gives Herr, WEIBLICH gives Frau, and any
     * other value gives an empty string.
     */
    private void replaceParameters(Document doc, Mitglied m, String prefix)
    {
        if (m == null)
        {
            return;
        }
        if (m.getGeschlecht().isNotNull())
        {
            Geschlecht g = m.getGeschlecht().getValue();
            doc.replaceText("\\$\\{" + prefix + "ANREDE\\}",
                    g.equals(Geschlecht.MAENNLICH) ? "Herr" : g.equals(Geschlecht.WEIBLICH) ? "Frau" : "");
        }
        doc.replaceText("\\$\\{" + prefix + "NAME\\}", m.getName());
        doc.replaceText("\\$\\{" + prefix + "VORNAME\\}", m.getVorname().getValue());
        doc.replaceText("\\$\\{" + prefix + "NACHNAME\\}", m.getNachname().getValue());
        doc.replaceText("\\$\\{" + prefix + "PLZ\\}", m.getPlz().getValue());
        doc.replaceText("\\$\\{" + prefix + "ORT\\}", m.getOrt().getValue());
        // Joins postcode and town with a space, as in "12345 Musterort".
        doc.replaceText("\\$\\{" + prefix + "PLZ_ORT\\}",
                m.getPlz().getValue() + " " + m.getOrt().getValue());
        doc.replaceText("\\$\\{" + prefix + "STRASSE\\}", m.getStrasse().getValue());
        doc.replaceText("\\$\\{" + prefix + "TELEFON\\}", m.getTelefon().getValue());
        BeitragsErweiterung berw = m.getErweiterung(BeitragsErweiterung.class);
        // The bank placeholders carry no prefix, so only the first call in a document replaces
        // them; the mandate reference is written in upper case.
        doc.replaceText("\\$\\{MANDATS_REFERENZ\\}", berw.getLastschrift().getMandateId().toUpperCase());
        doc.replaceText("\\$\\{IBAN\\}", berw.getLastschrift().getIBAN().getValue());
        doc.replaceText("\\$\\{BIC\\}", berw.getLastschrift().getBIC().getValue());
        doc.replaceText("\\$\\{BANKNAME\\}", berw.getLastschrift().getBankName().getValue());
        if (berw.getBeitragsArt().isNotNull())
        {
            // As in the debit, the individual contribution is added to the type's amount.
            double betrag = berw.getBeitragsArt().getValue().getBetrag().getValue();
            if (berw.getIndividualBeitrag().isNotNull())
                betrag += berw.getIndividualBeitrag().getValue();
            // Formats with the default-locale currency format; for 60.0 plus 15.0 it prints 75.0
            // in that currency.
            doc.replaceText("\\$\\{BEITRAG\\}", eurFormat.format(betrag) + "");
        }
    }

    /**
     * Queries the contribution extensions with their member and Lastschrift paths at depth 1. It
     * collects the members and locks each one's cache key; the locks stay held until
     * actionPerformed releases them.
     */
    private List<Mitglied> findMitglieder() throws PersistenceException
    {
        EntityManager em = EntityManager.getDefaultEntityManager();
        em.startTransaction();
        ComplexCondition complexQuery = new ComplexCondition(em, BeitragsErweiterung.class);
        complexQuery.setPaths(new String[] { "mitglied", "lastschrift" });
        complexQuery.setDepth(1);
        ConditionGroup cgroup = new ConditionGroup();
        Condition con = new Condition(null, "zahlweise", Operator.EQUALS, Zahlweise.LASTSCHRIFT);
        cgroup.addCondition(con);
        con = new Condition("lastschrift", "prenotificationNeeded", Operator.EQUALS, true);
        cgroup.addCondition(con);
        con = new Condition("lastschrift", "iban", Operator.NOT_NULL, null);
        cgroup.addCondition(con);
        con = new Condition("lastschrift", "bic", Operator.NOT_NULL, null);
        cgroup.addCondition(con);
        con = new Condition("mitglied", "austrittsdatum", Operator.IS_NULL, "");
        cgroup.addCondition(con);
        con = new Condition("mitglied", "verstorbenAm", Operator.IS_NULL, "");
        cgroup.addCondition(con);
        con = new Condition("mitglied", "deleted", Operator.NOT_EQUAL, true);
        cgroup.addCondition(con);

        complexQuery.setConditions(cgroup);
        List<BeitragsErweiterung> berws = em.getByComplexCondition(complexQuery);
        List<Mitglied> mitglieder = new ArrayList<Mitglied>();
        for (BeitragsErweiterung berw : berws)
        {
            mitglieder.add(berw.getMitglied());
            ObjectLock.getInstance().lock(em.getCacheKey(berw.getMitglied()));
        }
        em.closeTransaction();
        return mitglieder;
    }

}
