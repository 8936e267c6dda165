/*
 * Shows a modal dialog of current members whose birthday lies between seven days ago and a
 * configured number of days ahead, each with an age. It opens as soon as the object is
 * constructed. The constructor first queries members by birth month inside one transaction. It
 * then drops those on the exclude list of type Geburtstagsliste, narrows the rest to exact days
 * and sorts them, and opens the dialog only when any remain. The field end is set there and later
 * read by the list renderer, so the age shown is the one reached at the window's end.
 */
package de.bramezo.verein.ui.mitglied;

import de.bramezo.configuration.Configuration;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.gui.TitledPanel;
import de.bramezo.log.Log;
import de.bramezo.opa.ComplexCondition;
import de.bramezo.opa.Condition;
import de.bramezo.opa.ConditionGroup;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.Operator;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.util.DateTimeUtilities;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.exclude.ExcludeList;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class BirthdayAlarm extends JDialog {
    private static final Log LOG = Log.getLogger(BirthdayAlarm.class);

    /**
     * Read once per dialog; the key BirthdayAlarm.time gives the window length in days, 30 when
     * unset.
     */
    private Configuration config = ConfigurationFactory.getInstance().getConfiguration("application");
    /**
     * Last day of the window; set in the constructor before the renderer that reads it is created.
     */
    private Date end;

    public BirthdayAlarm() {
        super(Workbench.getActiveWindow(), "Geburtstagsalarm", true);
        EntityManager em = EntityManager.getDefaultEntityManager();
        try {
            // The transaction stays open until setVisible returns, which for this modal dialog is
            // only after it is closed; any exception rolls it back instead.
            em.startTransaction();
            
            //create a list with all important months
            GregorianCalendar cal = new GregorianCalendar();
            // Calendar.MONTH counts from 0, so the +1 gives 1 to 12, the range that the SQL month
            // extraction in the query yields.
            int month = cal.get(Calendar.MONTH) + 1;
            List months = new ArrayList<>();
            months.add(month);
            // The month list wraps around the year, so December's neighbours are November and
            // January. The months after next that the window reaches are added below.
            if(month == 12) {
                months.add(11);
                months.add(1);
            } else if(month == 1) {
                months.add(12);
                months.add(2);
            } else {
                months.add(month - 1);
                months.add(month + 1);
            }
            
            // The -7 and +7 leave cal at the current date again, while today holds the date a week
            // back, so birthdays of the last seven days are still shown.
            cal.add(Calendar.DAY_OF_MONTH, -7);
            Date today = cal.getTime();
            cal.add(Calendar.DAY_OF_MONTH, 7);
            int diff = config.getInt("BirthdayAlarm.time", 30);
            // end is the current date plus diff days, e.g. 10 March with 30 gives 9 April.
            cal.add(Calendar.DAY_OF_MONTH, diff);
            end = cal.getTime();
            // Adds every further month up to end, for a window that reaches beyond next month (from
            // 30 January on, or when configured longer).
            GregorianCalendar next = new GregorianCalendar();
            // next starts at the first of the month after next; e.g. on 30 January with 30 days,
            // end is 1 March and next is 1 March at the same time of day, which is not after end,
            // so 3 is added.
            next.set(Calendar.DAY_OF_MONTH, 1);
            next.add(Calendar.MONTH, 2);
            while(!next.getTime().after(end) && months.size() < 12) {
                months.add(next.get(Calendar.MONTH) + 1);
                next.add(Calendar.MONTH, 1);
            }
            ConditionGroup cgroup = new ConditionGroup();
            // The four conditions test for no death date, no exit date, a birth month contained in
            // months and deleted not true.
            Condition con = new Condition(null, "verstorbenAm", Operator.IS_NULL, "");
            cgroup.addCondition(con);
            con = new Condition(null, "austrittsdatum", Operator.IS_NULL, "");
            cgroup.addCondition(con);
            // The extra argument wraps the column as extract(MONTH from ...), so IN compares month
            // numbers, not whole dates.
            con = new Condition(null, "geburtsdatum", Operator.IN, months, "extract(MONTH from ${FIELD})");
            cgroup.addCondition(con);
            con = new Condition(null, "deleted", Operator.NOT_EQUAL, true);
            cgroup.addCondition(con);
            ComplexCondition complexQuery = new ComplexCondition(em, Mitglied.class);
            complexQuery.setConditions(cgroup);
            List<Mitglied> birthdays = em.getByComplexCondition(complexQuery);
            // When no exclude list is found (null), nobody is removed; otherwise removeAll drops
            // its members as matched by Mitglied's equals.
            ExcludeList exl = em.getByCondition(ExcludeList.class, "type='Geburtstagsliste'", Integer.MAX_VALUE);
            if(exl != null) {
                birthdays.removeAll(exl.getMitglieder().getValue());
            }
            //filter list for given time frame
            for(int i = birthdays.size() -1 ;i >= 0; i--) {
                Mitglied m = birthdays.get(i);
                Date gebdat = m.getGeburtsdatum().getValue();
                // A member without birth date is not filtered and stays in the list; the renderer
                // then shows age -1.
                if(gebdat == null) {
                    continue;
                }
                // A birthday is kept when its month and day lie from today to end, across the turn
                // of the year too. Date.getMonth and getDate use the local time zone.
                int from = today.getMonth() * 100 + today.getDate();
                int to = end.getMonth() * 100 + end.getDate();
                int day = gebdat.getMonth() * 100 + gebdat.getDate();
                // Month*100+day orders dates within a year because days stay below 100. Without
                // wrap, from 3 March (203) to 9 April (309): 15 March (215) is kept, 20 April
                // (320) removed. With wrap, from 20 December (1120) to 26 January (26): 5 January
                // (5) is kept since it is not above 26.
                if(from <= to ? (day < from || day > to) : (day < from && day > to)) {
                    birthdays.remove(i);
                }
            }
            // Sorted by Mitglied's natural order.
            Collections.sort(birthdays);

            // With no birthdays the dialog is never shown and the constructor just closes the
            // transaction.
            if(birthdays.size() > 0) {
                JPanel panel = new JPanel();
                panel.setLayout(new BorderLayout(5, 5));
                
                final TitledPanel tpanel = new TitledPanel();
                JList list = new JList(birthdays.toArray());
                // Each entry is drawn by BirthdayRenderer, which adds the age.
                list.setCellRenderer(new BirthdayRenderer());
                getContentPane().add(tpanel);
                tpanel.setText("<html><b>Geburtstagsalarm</b><br>Hier werden alle Mitglieder angezeigt, die<BR>innerhalb des nächsten Monats Geburtstag <br>haben, oder gerade Geburtstag hatten.");
                JButton ok = new JButton("OK");
                panel.add(ok, BorderLayout.SOUTH);
                panel.add(new JScrollPane(list), BorderLayout.CENTER);
                panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
                tpanel.setComponent(panel);
                ok.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        // Disposing lets the blocked setVisible call return, after which the
                        // constructor closes the transaction.
                        dispose();
                    }
                });
                pack();
                setLocationRelativeTo(Workbench.getActiveWindow());
                // Blocks here while the modal dialog is open.
                setVisible(true);
            }
            em.closeTransaction();
            
        } catch(Exception ex) {
            // Errors are only logged; the user sees no dialog.
            LOG.error("", ex);
            try {
                em.rollbackTransaction();
            } catch(PersistenceException e) {
                LOG.error("", e);
            }
        }
    }
    
    /**
     * Appends the age at end in parentheses to the member text from MitgliedRenderer.
     */
    class BirthdayRenderer extends MitgliedRenderer {
        @Override
        public String toString(Mitglied object) {
            return super.toString(object) + " (" + getAge(object, end) + ")";
        }
    }
    
    /**
     * Returns -1 when no birth date is set, else the year difference DateTimeUtilities computes
     * between today and the birth date; the renderer passes end as today.
     */
    protected int getAge(Mitglied m, Date today) {
        Date geb = m.getGeburtsdatum().getValue();
        if(geb == null) {
            return -1;
        }
        return DateTimeUtilities.getYearDifference(today, geb);
    }
    
    @Override
    public void paint(Graphics g) {
        // Brings the dialog to the front on every repaint.
        toFront();
        super.paint(g);
    }
}
