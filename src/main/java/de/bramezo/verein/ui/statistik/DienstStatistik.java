/*
 * Builds a statistic of club services (Dienst) for a chosen date range and optional target group,
 * as an HTML report from a template. The constructor runs a fixed sequence. The modal
 * AuswahlDialog supplies the range and group, then init loads the matching services and every
 * service kind into fields. save() then fills the template by asking getKeywordSubstitution for
 * each keyword. The counting helpers (getAnzahl, getHours, getPersonHours, getTeilnehmer) all work
 * on the same loaded service list. anzahlMap carries per-kind counts from the kind table to the
 * member table, and errorMissingBeginEnd collects missing times for a warning shown after saving.
 */
package de.bramezo.verein.ui.statistik;

import de.bramezo.application.keywords.KeywordReplacer;
import de.bramezo.gui.ButtonPanel;
import de.bramezo.gui.DateField;
import de.bramezo.gui.TitledPanel;
import de.bramezo.log.Log;
import de.bramezo.opa.ComplexCondition;
import de.bramezo.opa.Condition;
import de.bramezo.opa.ConditionGroup;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.Operator;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.uiapplication.ValidationComponentCreator;
import de.bramezo.util.Time;
import de.bramezo.util.Utilities;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.dienst.Dienst;
import de.bramezo.verein.dienst.Dienstart;
import de.bramezo.verein.dienst.Zielgruppe;
import de.bramezo.verein.ui.Localize;
import de.bramezo.verein.ui.dienst.ZielgruppeRenderer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class DienstStatistik extends BaseStatistik
{
    private final static Log LOG = Log.getLogger(DienstStatistik.class);

    /**
     * Start of the chosen range; null after init means the dialog was cancelled, and then nothing
     * is saved or shown.
     */
    private Date start;
    private Date end;
    /**
     * Services whose datum lies in the range (both ends inclusive), limited to zielgruppe when one
     * was chosen; all keyword answers are computed from this list.
     */
    private List<Dienst> dienste;
    /**
     * All service kinds, loaded without a condition; deleted kinds stay in the list and are only
     * hidden in output when they have no services.
     */
    private List<Dienstart> dienstarten;
    private Calendar cal = new GregorianCalendar();
    /**
     * Chosen target group, or null for the combo box's empty first entry, which means no group
     * filter.
     */
    private Zielgruppe zielgruppe;
    /**
     * Only ever set to true, by getHours or getPersonHours when a matching service lacks Beginn or
     * Ende; read after save() to warn that hours are understated.
     */
    private boolean errorMissingBeginEnd;
    /**
     * Number of services per kind, written while answering DIENSTSTATISTIK and read by
     * MITGLIEDER_HEADER and MITGLIEDER, so that all tables list the same kinds in the same column
     * order.
     */
    private Map<Dienstart, Integer> anzahlMap = new HashMap<Dienstart, Integer>();
    
    public DienstStatistik()
    {
    	// The template path goes to the base class; its keywords are answered by
    	// getKeywordSubstitution below.
    	super("/config/statistik/DienstStatistik.html");
        try
        {
            init();
            // init leaves start null when the user cancelled, so no report is produced in that
            // case.
            if(start != null)
            {
                save();
                // The flag is checked only after save() because the hour sums that set it are
                // computed while keywords are substituted.
                if(errorMissingBeginEnd)
                {
                    JOptionPane.showMessageDialog(Workbench.getActiveWindow(), "<html>Die Statistik ist ungenau, da bei einem oder<br>mehr Diensten der Beginn, oder das Ende nicht angegeben wurde.<br>In diesen Fällen werden keine Stunden berechnet!", "Warnung", JOptionPane.WARNING_MESSAGE);
                }
                show();
            }
        }
        catch(Exception e)
        {
            LOG.error("", e);
            // Any failure is logged and the default entity manager's open transaction is rolled
            // back, so a half-finished query does not stay open.
            EntityManager em = EntityManager.getDefaultEntityManager();
            try
            {
                em.rollbackTransaction();
            }
            catch (PersistenceException e1)
            {
                LOG.error("", e1);
            }
        }
    }
    
    /**
     * Shows the dialog and, unless it was cancelled, stores range, group, services and kinds into
     * the fields used by keyword substitution; it must run before save().
     */
    protected void init() throws PersistenceException
    {
        // The dialog is modal and made visible in its own constructor, so this line blocks until
        // the user closes it, and the getters below then read the final selection.
        AuswahlDialog dlg = new AuswahlDialog();
        start = dlg.getStartDate();
        if(start != null)
        {
            end = dlg.getEndDate();
            zielgruppe = dlg.getZielgruppe();
            dienste = findDienste();
            EntityManager em = EntityManager.getDefaultEntityManager();
            em.startTransaction();
            // Integer.MAX_VALUE is passed as the limit so no kind is left out of the tables.
            dienstarten = em.getByConditionAsList(Dienstart.class, null, Integer.MAX_VALUE);
            em.closeTransaction();
        }
    }

    /**
     * Queries the services with datum >= start and datum <= end, plus an equality condition on
     * zielgruppe when one is set, inside its own transaction.
     */
    private List<Dienst> findDienste() throws PersistenceException
    {
        EntityManager em = EntityManager.getDefaultEntityManager();
        em.startTransaction();
        ComplexCondition complexQuery = new ComplexCondition(em, Dienst.class);
        complexQuery.setDepth(Integer.MAX_VALUE);
        ConditionGroup cgroup = new ConditionGroup();
        // Both bounds are inclusive; with the dialog's default of 1 January to 31 December,
        // services on either day are counted.
        Condition con = new Condition(null, "datum", Operator.GREATER_EQUAL, start);
        cgroup.addCondition(con);
        con = new Condition(null, "datum", Operator.LOWER_EQUAL, end);
        cgroup.addCondition(con);
        if(zielgruppe != null)
        {
            con = new Condition(null, "zielgruppe", Operator.EQUALS, zielgruppe);
            cgroup.addCondition(con);
        }
        complexQuery.setConditions(cgroup);
        List<Dienst> dienste = em.getByComplexCondition(complexQuery);
        // Entries marked deleted are removed from the list before it is returned.
        Utilities.filterDeleted(dienste);
        em.closeTransaction();
        return dienste;
    }

    /**
     * Answers one template keyword, compared in upper case so the template's spelling of case does
     * not matter. DIENSTSTATISTIK must be answered before MITGLIEDER_HEADER and MITGLIEDER,
     * because it fills anzahlMap, which they unbox per kind. Keywords not handled here go to the
     * club KeywordReplacer and then, if still null, to the base class.
     */
    @Override
    protected String getKeywordSubstitution(String keyword) throws Exception
    {
        String string = null;
        keyword = keyword.toUpperCase();
        if("DIENSTSTATISTIK_FOOTER".equals(keyword))
        {
            StringBuilder sb = new StringBuilder();
            sb.append("<tr><td><b>");
            sb.append("Gesamt");
            sb.append("</td><td><b>");
            // Footer row: passing null for member and kind makes every service match, so the
            // columns are service count, total participants, summed hours and summed person hours
            // over the whole range.
            sb.append(getAnzahl(dienste, null, null, false));
            sb.append("</td><td><b>");
            sb.append(getAnzahl(dienste, null, null, true));
            sb.append("</td><td><b>");
            sb.append(new Time(getHours(dienste, null, null), true));
            sb.append("</td><td><b>");
            sb.append(new Time(getPersonHours(dienste, null, null), true));
            sb.append("</td>");
            sb.append("</tr>");
            string = sb.toString();
        }
        else if("DIENSTSTATISTIK".equals(keyword))
        {
            StringBuilder sb = new StringBuilder();
            // One row per kind with the same five columns as the footer; the counts are the
            // footer's totals split by kind.
            for(int i = 0;i < dienstarten.size();i++)
            {
                Dienstart da = dienstarten.get(i);
                int anzahl = getAnzahl(dienste, null, da, false);
                // Recorded for every kind, shown or not, so the later member tables can look up
                // each kind without a missing entry.
                anzahlMap.put(da, anzahl);
                // A deleted kind is still shown when it has services in the range, so totals
                // across rows still match the footer.
                if(anzahl > 0 || !da.isDeleted())
                {
                sb.append("<tr><td>");
                sb.append(da.getName().getValue());
                sb.append("</td><td>");
                sb.append(anzahl);
                sb.append("</td><td>");
                sb.append(getAnzahl(dienste, null, da, true));
                sb.append("</td><td>");
                sb.append(new Time(getHours(dienste, null, da), true));
                sb.append("</td><td>");
                sb.append(new Time(getPersonHours(dienste, null, da), true));
                sb.append("</td>");
                sb.append("</tr>");
                }
            }
            string = sb.toString();
        }
        else if("MITGLIEDER_HEADER".equals(keyword))
        {
            StringBuilder sb = new StringBuilder();
            sb.append("<th>");
            sb.append("Vorname");
            sb.append("</th>");
            sb.append("<th>");
            sb.append("Nachname");
            sb.append("</th>");
            for(int i = 0;i < dienstarten.size();i++)
            {
                Dienstart da = dienstarten.get(i);
                // Same visibility test as the kind table, so header columns line up with the cells
                // written for each member.
                int anzahl = anzahlMap.get(da);
                if(anzahl > 0 || !da.isDeleted())
                {
                    sb.append("<th>");
                    sb.append(da.getName().getValue());
                    sb.append("</th>");
                }
            }
            sb.append("<th>");
            sb.append("Gesamt");
            sb.append("</th>");
            string = sb.toString();
        }
        else if("MITGLIEDER".equals(keyword))
        {
            StringBuilder sb = new StringBuilder();
            // Rows are for every distinct participant of the loaded services, in the order they
            // first appear.
            List<Mitglied> mitglieder = getTeilnehmer(dienste);
            for(int i = 0;i < mitglieder.size();i++)
            {
                Mitglied m = mitglieder.get(i);
                sb.append("<tr><td>");
                sb.append(m.getVorname().getValue());
                sb.append("</td>");
                sb.append("<td>");
                sb.append(m.getNachname().getValue());
                sb.append("</td>");
                // Each cell is "count (hours h)" for this member and kind; the last cell repeats
                // this with kind null, i.e. over all kinds.
                for(int x = 0;x < dienstarten.size();x++)
                {
                     Dienstart da = dienstarten.get(x);
                     int anzahl = anzahlMap.get(da);
                     if(anzahl > 0 || !da.isDeleted())
                     {
                     sb.append("<td>");
                     sb.append(getAnzahl(dienste, m, da, false));
                     sb.append(" (");
                     double time = getHours(dienste, m, da);
                     sb.append(new Time(time, true));
                     sb.append("h)");
                     sb.append("</td>");
                     }
                }
                sb.append("<td>");
                sb.append(getAnzahl(dienste, m, null, false));
                sb.append(" (");
                double time = getHours(dienste, m, null);
                sb.append(new Time(time, true));
                sb.append("h)");
                sb.append("</td></tr>");
            }
            string = sb.toString();
        }
        else if(keyword.toUpperCase().equals("VON"))
        {
            // Start and end dates are rendered through the util.rcp.Date wrapper rather than a
            // DateFormat.
            string = de.bramezo.util.rcp.Date.createDate(start).toString();
        }
        else if(keyword.toUpperCase().equals("BIS"))
        {
            string = de.bramezo.util.rcp.Date.createDate(end).toString();
        }
        else if(keyword.toUpperCase().equals("FUER"))
        {
            // the target group's name, or the selection's text for all groups when none was chosen
            string = new ZielgruppeRenderer().toString(zielgruppe);
        }
        else
        {
            // Fallback for club-wide keywords: the replacer gets the club object under the key
            // "verein" before it is asked.
            KeywordReplacer kr = de.bramezo.verein.KeywordReplacer.getInstance();
            kr.setData("verein", de.bramezo.verein.ui.Utilities.getVerein());
            string = kr.replace(keyword, null);
        }
        // A null answer, whether from the replacer or an unmatched keyword, is passed on to the
        // base class.
        if(string == null)
            string = super.getKeywordSubstitution(keyword);
        return string;
    }
    
    /**
     * Counts services matching a kind (null means any kind) and a member (null means anyone). With
     * teilnehmerzahl false, each match counts 1; with true, each match adds its participant count.
     * Example: two matches with 3 and 5 participants give 2 or 8.
     */
    private int getAnzahl(List<Dienst> dienste, Mitglied m, Dienstart typ, boolean teilnehmerzahl)
    {
        int count = 0;
        for(int i = 0;i < dienste.size();i++)
        {
            Dienst d = dienste.get(i);
            List<Mitglied> teilnehmer = d.getTeilnehmer().getValue();
            // A service with no participant list can only match when no member is asked for.
            if((typ == null || typ.equals(d.getDienstart().getValue())) &&
                    (m == null || (teilnehmer != null && teilnehmer.contains(m))))
            {
                // With teilnehmerzahl set, a matching service without a participant list adds 0.
                if(!teilnehmerzahl)
                    count++;
                else
                {
                    if(teilnehmer != null)
                        count += teilnehmer.size();
                }
            }
        }
        return count;
    }

    /**
     * Sums Ende minus Beginn, converted to double, over services matching kind and member the same
     * way getAnzahl does. A service missing either time adds nothing and sets
     * errorMissingBeginEnd.
     */
    private double getHours(List<Dienst> dienste, Mitglied m, Dienstart typ)
    {
        double hours = 0;
        for(int i = 0;i < dienste.size();i++)
        {
            Dienst d = dienste.get(i);
            List<Mitglied> teilnehmer = d.getTeilnehmer().getValue();
            if((typ == null || typ.equals(d.getDienstart().getValue())) &&
                    (m == null || (teilnehmer != null && teilnehmer.contains(m))))
            {
                if(d.getEnde().isNotNull() && d.getBeginn().isNotNull())
                    hours += d.getEnde().getValue().sub(d.getBeginn().getValue()).toDouble();
                else
                    errorMissingBeginEnd = true;
            }
        }
        return hours;
    }

    /**
     * Sums each matching service's duration times its participant count. Example: a duration of
     * 2.5 with 4 participants adds 10. Only the kind filter is applied here.
     */
    private double getPersonHours(List<Dienst> dienste, Mitglied m, Dienstart typ)
    {
        double hours = 0;
        for(int i = 0;i < dienste.size();i++)
        {
            Dienst d = dienste.get(i);
            List<Mitglied> teilnehmer = d.getTeilnehmer().getValue();
            if(typ == null || typ.equals(d.getDienstart().getValue()))
            {
                if(d.getEnde().isNotNull() && d.getBeginn().isNotNull())
                {
                	// A service with both times but no participant list adds nothing and does not
                	// set the warning flag.
                	if(teilnehmer != null)
                		hours += d.getEnde().getValue().sub(d.getBeginn().getValue()).toDouble() * teilnehmer.size();
                }
                else
                    errorMissingBeginEnd = true;
            }
        }
        return hours;
    }

    /**
     * Collects distinct participants across all services, keeping first-seen order; duplicates are
     * detected with List.contains, i.e. equals.
     */
    private List<Mitglied> getTeilnehmer(List<Dienst> dienste)
    {
        List<Mitglied> tn = new ArrayList<Mitglied>();
        for(int i = 0;i < dienste.size();i++)
        {
            Dienst d = dienste.get(i);
            List<Mitglied> teilnehmer = d.getTeilnehmer().getValue();
            if(teilnehmer != null)
            {
                // A member who took part in several services is added only once.
                for(int x = 0;x < teilnehmer.size();x++)
                    if(!tn.contains(teilnehmer.get(x)))
                        tn.add(teilnehmer.get(x));
            }
        }
        return tn;
    }
    
    /**
     * Modal range-and-group picker. Its constructor builds, fills and shows the dialog, then
     * returns only after it is disposed. A null start date afterwards signals cancel to init.
     */
    class AuswahlDialog extends JDialog implements ActionListener
    {
        private DateField start;
        private DateField end;
        private JComboBox<Zielgruppe> zielgruppe;
        private JButton lastYear;
        private JButton thisYear;
        
        public AuswahlDialog()
        {
            // The third argument makes the dialog modal, which is what makes setVisible below
            // block.
            super(Workbench.getActiveWindow(), Localize.getString("zeitraum.auswahl.text"), true);
            EntityManager em = EntityManager.getDefaultEntityManager();
            try
            {
                createViews();
                em.startTransaction();
                // Fills the combo box from the persisted Zielgruppe entities; this needs an open
                // transaction, hence the start and close around it.
                ValidationComponentCreator.fillComboBox(zielgruppe, Zielgruppe.class);
                // The null entry at index 0 stands for "all groups" and becomes findDienste's
                // no-filter case.
                zielgruppe.insertItemAt(null, 0);
                em.closeTransaction();
            }
            catch(Exception ex)
            {
                try
                {
                    em.rollbackTransaction();
                }
                catch (PersistenceException e)
                {
                    LOG.error("", e);
                }
            }
            // Preset range is the whole previous calendar year, the same as the lastYear button
            // sets.
            de.bramezo.util.rcp.Date date = new de.bramezo.util.rcp.Date();
            de.bramezo.util.rcp.Date tmpDate;
            tmpDate = new de.bramezo.util.rcp.Date(1, 1, date.getYear() - 1);
            start.setDate(tmpDate.getDate());
            tmpDate = new de.bramezo.util.rcp.Date(31, 12, date.getYear()-1);
            end.setDate(tmpDate.getDate());
            // Closing the window cancels, as the cancel button does.
            addWindowListener(new WindowAdapter()
            {
                @Override
                public void windowClosing(WindowEvent e)
                {
                    start.setDate(null);
                }
            });
            // Sizes the dialog and centres it on the active window before setVisible blocks until
            // dispose.
            pack();
            setLocationRelativeTo(Workbench.getActiveWindow());
            setVisible(true);
        }
        
        /**
         * Read by init after the dialog closes; null after cancel or closing the window.
         */
        public java.util.Date getStartDate()
        {
            return start.getDate();
        }
        
        public java.util.Date getEndDate()
        {
            return end.getDate();
        }
        
        /**
         * Null when the empty first entry is selected.
         */
        public Zielgruppe getZielgruppe()
        {
            return (Zielgruppe) zielgruppe.getSelectedItem();
        }
        
        /**
         * Buttons in the ButtonPanel are told apart by action command; the two year buttons are
         * told apart by source.
         */
        @Override
        public void actionPerformed(ActionEvent event)
        {
            Object o = event.getSource();
            String cmd = event.getActionCommand();
            if("OK".equals(cmd))
            {
                // OK closes the dialog only when both dates are filled; otherwise it stays open
                // and nothing happens.
                if(start.getDate() != null && end.getDate() != null)
                    dispose();
            }
            else if("Abbrechen".equals(cmd))
            {
                // Clearing start before disposing is how cancel reaches init.
                start.setDate(null);
                dispose();
            }
            else if(o == lastYear)
            {
                // Sets the range to 1 January through 31 December of the previous year.
                de.bramezo.util.rcp.Date date = new de.bramezo.util.rcp.Date();
                de.bramezo.util.rcp.Date tmpDate;
                tmpDate = new de.bramezo.util.rcp.Date(1, 1, date.getYear() - 1);
                start.setDate(tmpDate.getDate());
                tmpDate = new de.bramezo.util.rcp.Date(31, 12, date.getYear()-1);
                end.setDate(tmpDate.getDate());
            }
            else if(o == thisYear)
            {
                // Same for the current year.
                de.bramezo.util.rcp.Date date = new de.bramezo.util.rcp.Date();
                de.bramezo.util.rcp.Date tmpDate;
                tmpDate = new de.bramezo.util.rcp.Date(1, 1, date.getYear());
                start.setDate(tmpDate.getDate());
                tmpDate = new de.bramezo.util.rcp.Date(31, 12, date.getYear());
                end.setDate(tmpDate.getDate());
            }
        }
        
        /**
         * Lays out one GridBag panel. The start and end fields share a row at columns 1 to 4, and
         * the year buttons sit on the row below. After one skipped row come the group selector
         * (label spanning 2, combo at column 3 spanning 3) and then OK and Abbrechen. The panel is
         * wrapped in a TitledPanel with an icon.
         */
        private void createViews() throws IOException
        {
            GridBagLayout gbl = new GridBagLayout();
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.gridy = 1;
            gbc.insets.bottom = 10;
            gbc.insets.right = 10;
            gbc.anchor = GridBagConstraints.WEST;
            JPanel content = new JPanel();
            content.setLayout(gbl);
            content.setBorder(new EmptyBorder(30, 30, 30, 30));
            JLabel label = new JLabel("Anfang:");
            // gridy goes from 1 to 2, so the first row is 2; later rows are 3, then 5 after the
            // +=2 skip, then 6.
            gbc.gridy++;
            content.add(label, gbc);
            start = new DateField();
            gbc.gridx++;
            content.add(start, gbc);
            label = new JLabel("Ende:");
            gbc.gridx++;
            content.add(label, gbc);
            end = new DateField();
            gbc.gridx++;
            content.add(end, gbc);
            
            JPanel years = new JPanel();
            // Button labels are the year numbers, so actionPerformed identifies these buttons by
            // object, not by command.
            lastYear = new JButton(""+(new de.bramezo.util.rcp.Date().getYear() - 1));
            years.add(lastYear);
            thisYear = new JButton(""+(new de.bramezo.util.rcp.Date().getYear()));
            years.add(thisYear);
            label = new JLabel("Jahre:");
            gbc.gridx = 1;
            gbc.gridy++;
            content.add(label, gbc);
            gbc.gridx++;
            gbc.gridwidth = 5;
            content.add(years, gbc);
            gbc.gridwidth = 1;

            label = new JLabel("Statistik für die Zielgruppe:");
            gbc.gridy+=2;
            gbc.gridwidth = 2;
            gbc.gridx = 1;
            content.add(label, gbc);
            zielgruppe = new JComboBox<Zielgruppe>();
            zielgruppe.setRenderer(new ZielgruppeRenderer());
            gbc.gridwidth = 3;
            gbc.gridx+=2;
            content.add(zielgruppe, gbc);
            
            // The button texts must equal "OK" and "Abbrechen", the commands matched in
            // actionPerformed.
            ButtonPanel panel = new ButtonPanel(new String[]{"OK", "Abbrechen"}, 0);
            panel.addActionListener(this);
            gbc.gridy++;
            gbc.gridx = 1;
            gbc.gridwidth = 5;
            content.add(panel, gbc);
            // Loading the icon from the classpath can throw IOException, which the dialog
            // constructor's catch handles by rolling back.
            Image image = ImageIO.read(getClass().getResource("/icons/date.png"));
            TitledPanel tpanel = new TitledPanel(image, "<html>Auswahl des Zeitraumes, für den die Statistik<br>erstellt werden soll.", content);
            setContentPane(tpanel);
            lastYear.addActionListener(this);
            thisYear.addActionListener(this);
        }
    }
}
