/*
 * Shows a modal alarm dialog that lists devices with an inspection due soon. The constructor runs
 * the whole job inside one transaction. It queries every Geraet whose "ausmusterung" is null,
 * loads its extensions and asks PruefungsErweiterung for the next date of each inspection type.
 * Each date before now plus the configured number of days becomes one DeviceView row. The dialog
 * is built and shown only when at least one row exists; otherwise the constructor returns and
 * nothing appears. If the query throws, the transaction is rolled back, but rows collected before
 * the failure are still shown.
 */
package de.bramezo.verein.ui.geraet;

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
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.geraet.PruefungsErweiterung;
import de.bramezo.verein.geraet.PruefungsTyp;
import de.bramezo.verein.rcp.service.persistence.GeraetDAO;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class GeraeteAlarm extends JDialog
   {
   private static final Log LOG = Log.getLogger(GeraeteAlarm.class);
   /**
    * Configuration "application" supplies the "DeviceAlarm.time" look-ahead in days.
    */
   private Configuration config = ConfigurationFactory.getInstance().getConfiguration("application");
   /**
    * Shared by every DeviceView.toString to print dates in the default locale's medium style.
    */
   private static DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
   
   public GeraeteAlarm()
      {
      // Modal and owned by the active window, so setVisible(true) below blocks the caller until
      // the OK button disposes the dialog.
      super(Workbench.getActiveWindow(), "Gerätealarm", true);
      EntityManager em = EntityManager.getDefaultEntityManager();
      long today = System.currentTimeMillis();
      int diff = config.getInt("DeviceAlarm.time", 60);
      // The long literals make the product a long. In int arithmetic it would overflow beyond
      // about 24 days. With the default 60 days, 60 * 86,400,000 = 5,184,000,000 ms is added to
      // the current time.
      long alarmTime = today + diff * 24l * 60l * 60l * 1000l;
      List<DeviceView> devices = new ArrayList<DeviceView>();
      try
         {
         ConditionGroup cgroup = new ConditionGroup();
         // Restricts the query to devices whose "ausmusterung" field is null.
         Condition con2 = new Condition(null, "ausmusterung", Operator.IS_NULL, "");
         cgroup.addCondition(con2);
         ComplexCondition complexQuery = new ComplexCondition(em, Geraet.class);
         complexQuery.setDepth(Integer.MAX_VALUE);
         complexQuery.setConditions(cgroup);
         em.startTransaction();
         List<Geraet> geraete = em.getByComplexCondition(complexQuery);
         for (int i=0; i<geraete.size(); i++)
            {
            Geraet g = geraete.get(i);
            // Extensions must be loaded here, or getErweiterung at the inner loop would have
            // nothing to return.
            GeraetDAO.getInstance().loadErweiterungen(g);
            List<PruefungsTyp> probeTypes = g.getPruefungsTypen().getValue();
            Date date = null;
            PruefungsTyp pt = null;
            // The null check lets devices without inspection types be skipped. A device
            // contributes one row per due type, so it can appear several times.
            for (int x=0; probeTypes!=null && x<probeTypes.size(); x++)
               {
               pt = probeTypes.get(x);
               date = g.getErweiterung(PruefungsErweiterung.class).getNextProbe(pt);
               if (date != null)
                  {
                  long probeTime = date.getTime();
                  // Any date earlier than the limit qualifies, including dates already in the
                  // past, so overdue inspections are listed too.
                  if (probeTime < alarmTime)
                     devices.add(new DeviceView(g, date, pt));
                  }
               }
            }
         em.closeTransaction();
         }
      catch (Exception e)
         {
         LOG.error("", e);
         try
            {
            // Rollback runs after logging; a failure there is only logged, and the rows gathered
            // so far are still displayed below.
            em.rollbackTransaction();
            }
         catch (PersistenceException e1)
            {
            LOG.error("", e1);
            }
         }
      if (devices.size() > 0)
         {
         TitledPanel tpanel = new TitledPanel("<html><b>Gerätealarm</b><br>Hier werden Geräte angezeigt, die in den nächsten <br>60 Tagen einer Prüfung unterzogen werden müssen.");
         JPanel panel = new JPanel();
         panel.setLayout(new BorderLayout(0, 10));
         panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
         // The list renders each entry through DeviceView.toString.
         JList<Object> list = new JList<Object>(devices.toArray());
         tpanel.setComponent(panel);
         getContentPane().add(tpanel);
         panel.add(new JScrollPane(list), BorderLayout.CENTER);
         JButton ok = new JButton("OK");
         panel.add(ok, BorderLayout.SOUTH);
         ok.addActionListener(new ActionListener()
            {
            
            @Override
            public void actionPerformed(ActionEvent evt)
               {
               GeraeteAlarm.this.dispose();
               }
            });
         // pack must precede setLocationRelativeTo so the dialog is centred using its final size.
         pack();
         setLocationRelativeTo(Workbench.getActiveWindow());
         setVisible(true);
         }
      }
   
   @Override
   public void paint(Graphics g)
      {
      // Raises the dialog above other windows on every repaint, not just on first display.
      toFront();
      super.paint(g);
      }
   
   /**
    * One list row pairing a device with one inspection type and its due date. It is an inner class
    * so toString can use the shared formatter.
    */
   class DeviceView
      {
      private Geraet g;
      private Date d;
      private PruefungsTyp pt;
      public DeviceView(Geraet g, Date d, PruefungsTyp pt)
         {
         this.g = g;
         this.d = d;
         this.pt = pt;
         }
      @Override
      public String toString()
         {
         // Produces, for example, "Pumpe - Prüfung: Sicht - Datum: 12.03.2025", with the date text
         // depending on locale.
         return g.getBezeichnung().getValue() + " - Prüfung: " + pt.getName().getValue() + " - Datum: " + df.format(d);
         }
      }
   }
