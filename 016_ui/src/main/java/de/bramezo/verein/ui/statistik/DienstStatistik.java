package de.bramezo.verein.ui.statistik;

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
import de.bramezo.util.Utilities;
import de.bramezo.util.rcp.Time;
import de.bramezo.verein.KeywordReplacer;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Statistics over the Dienste of one Zielgruppe within a chosen date range. The range and
 * Zielgruppe are asked for in a modal dialog during construction; if it is cancelled, nothing is
 * rendered.
 */
public class DienstStatistik extends BaseStatistik
{
	private static final Log LOG = Log.getLogger(DienstStatistik.class);
	private Date start;
	private Date end;
	private List<Dienst> dienste;
	private List<Dienstart> dienstarten;
	private Calendar cal = new GregorianCalendar();
	private Zielgruppe zielgruppe;
	private boolean errorMissingBeginEnd;
	
	public DienstStatistik()
	{
		super("/config/statistik/DienstStatistik.html");
		try
		{
			// The AuswahlDialog is modal, so init() returns only after the user closes it. A null
			// start means it was cancelled.
			init();
			if(start != null)
			{
				save();
				// The flag is set only by getHours and getPersonHours. It therefore reflects
				// whatever substitutions ran before this check.
				if(errorMissingBeginEnd)
				{
			    	JOptionPane.showMessageDialog(Workbench.getActiveWindow(),
				          "<html>Die Statistik ist ungenau, da bei einem oder<br>" +
				          		"mehr Diensten der Beginn, oder das Ende nicht angegeben wurde.<br>" +
				          		"In diesen Fällen werden keine Stunden berechnet!",
				          "Warnung",
				          JOptionPane.WARNING_MESSAGE);
				}
				show();
			}
		}
		catch (Exception e)
		{
			LOG.error("", e);
			// Any failure rolls back the default EntityManager's transaction, which may have been
			// left open by init() or findDienste().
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
	
	protected void init() throws PersistenceException
	{
		AuswahlDialog dlg = new AuswahlDialog();
		start = dlg.getStartDate();
		if(start != null)
		{
			end = dlg.getEndDate();
			zielgruppe = dlg.getZielgruppe();
			dienste = findDienste();
			EntityManager em = EntityManager.getDefaultEntityManager();
			em.startTransaction();
			// A null condition with Integer.MAX_VALUE as limit loads every Dienstart. Their order
			// here fixes the row and column order in the output.
			dienstarten = em.getByConditionAsList(Dienstart.class, null, Integer.MAX_VALUE);
			em.closeTransaction();
		}
	}

	private List<Dienst> findDienste() throws PersistenceException
	{
		EntityManager em = EntityManager.getDefaultEntityManager();
		em.startTransaction();
		ComplexCondition complexQuery = new ComplexCondition(em, Dienst.class);
		complexQuery.setDepth(Integer.MAX_VALUE);
		ConditionGroup cgroup = new ConditionGroup();
		// Both date bounds are inclusive, and only Dienste of exactly the selected Zielgruppe
		// match.
		Condition con = new Condition(null, "datum", Operator.GREATER_EQUAL, start);
		cgroup.addCondition(con);
		con = new Condition(null, "datum", Operator.LOWER_EQUAL, end);
		cgroup.addCondition(con);
		con = new Condition(null, "zielgruppe", Operator.EQUALS, zielgruppe);
		cgroup.addCondition(con);
		complexQuery.setConditions(cgroup);
		List<Dienst> dienste = em.getByComplexCondition(complexQuery);
		Utilities.filterDeleted(dienste);
		em.closeTransaction();
		return dienste;
	}

	@Override
	protected String getKeywordSubstitution(String keyword) throws Exception
	{
		String string = null;
		// Upper-casing makes keyword matching case-insensitive.
		keyword = keyword.toUpperCase();
		// Own keywords are tried first, then KeywordReplacer, and the base class only if both gave
		// null.
		if("DIENSTSTATISTIK".equals(keyword))
		{
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < dienstarten.size(); i++)
			{
				Dienstart da = dienstarten.get(i);
				sb.append("<tr><td>");
				sb.append(da.getName().getValue());
				sb.append("</td><td>");
				sb.append(getAnzahl(dienste, null, da, false));
				sb.append("</td><td>");
				sb.append(getAnzahl(dienste, null, da, true));
				sb.append("</td><td>");
				sb.append(new Time(getHours(dienste, null, da), true));
				sb.append("</td><td>");
				sb.append(new Time(getPersonHours(dienste, null, da), true));
				sb.append("</td>");
				sb.append("</tr>");
			}
			sb.append("<tr><td><b>");
			sb.append("Gesamt");
			sb.append("</td><td><b>");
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
		else if("MITGLIEDER_HEADER".equals(keyword))
		{
			StringBuilder sb = new StringBuilder();
			sb.append("<th>");
			sb.append("Name");
			sb.append("</th>");
			for (int i = 0; i < dienstarten.size(); i++)
			{
				Dienstart da = dienstarten.get(i);
				sb.append("<th>");
				sb.append(da.getName().getValue());
				sb.append("</th>");
			}
			sb.append("<th>");
			sb.append("Gesamt");
			sb.append("</th>");
			string = sb.toString();		
		}
		else if("MITGLIEDER".equals(keyword))
		{
			StringBuilder sb = new StringBuilder();
			List<Mitglied> mitglieder = getTeilnehmer(dienste);
			for (int i = 0; i < mitglieder.size(); i++)
			{
				Mitglied m = mitglieder.get(i);
				sb.append("<tr><td>");
				sb.append(m.getName());
				sb.append("</td>");

				for (int x = 0; x < dienstarten.size(); x++)
				{
					Dienstart da = dienstarten.get(x);
					sb.append("<td>");
					sb.append(getAnzahl(dienste, m, da, false));
					sb.append("</td>");
				}
				sb.append("<td>");
				sb.append(getAnzahl(dienste, m, null, false));
				sb.append("</td></tr>");
			}
			string = sb.toString();		
		}
		else if(keyword.toUpperCase().equals("VON"))
		{
			string = de.bramezo.util.rcp.Date.createDate(start).toString();
		}
		else if(keyword.toUpperCase().equals("BIS"))
		{
			string = de.bramezo.util.rcp.Date.createDate(end).toString();
		}
		else if(keyword.toUpperCase().equals("FUER"))
		{
			string = zielgruppe.getName().getValue();
		}
		else
		{
			string = KeywordReplacer.getInstance().replace(keyword, null);
		}
		if(string == null)
		{
			string = super.getKeywordSubstitution(keyword);
		}
		return string;
	}
	
	/**
	 * A null m means all members, and a null typ means all types. With teilnehmerzahl false it
	 * counts Dienste; with true it sums their participants. Example: two matching Dienste with 3
	 * and 4 participants give 2 or 7.
	 */
	private int getAnzahl(List<Dienst> dienste, Mitglied m, Dienstart typ, boolean teilnehmerzahl)
	{
		int count = 0;
		for (int i = 0; i < dienste.size(); i++)
		{
			Dienst d = dienste.get(i);
			List<Mitglied> teilnehmer = d.getTeilnehmer().getValue();
			if(typ == null || typ.equals(d.getDienstart().getValue()))
			{
				if(m == null || teilnehmer.contains(m))
				{
					if(!teilnehmerzahl)
					{
						count++;
					}
					else
					{
						count += teilnehmer.size();
					}
				}
			}
		}
		return count;
	}
	
	/**
	 * Adds Ende minus Beginn for each matching Dienst. A Dienst missing either time adds nothing
	 * and sets errorMissingBeginEnd.
	 */
	private double getHours(List<Dienst> dienste, Mitglied m, Dienstart typ)
	{
		double hours = 0.0;
		for (int i = 0; i < dienste.size(); i++)
		{
			Dienst d = dienste.get(i);
			List<Mitglied> teilnehmer = d.getTeilnehmer().getValue();
			if(typ == null || typ.equals(d.getDienstart().getValue()))
			{
				if(m == null || teilnehmer.contains(m))
				{
					if(d.getEnde().isNotNull() && d.getBeginn().isNotNull())
					{
						hours += ((Time)d.getEnde().getValue()).sub((Time)d.getBeginn().getValue()).toDouble();
					}
					else
					{
						errorMissingBeginEnd = true;
					}
				}
			}
		}
		return hours;
	}

	/**
	 * Duration is weighted by participant count. Example: a 2-hour Dienst with 5 participants adds
	 * 10.
	 */
	private double getPersonHours(List<Dienst> dienste, Mitglied m, Dienstart typ)
	{
		double hours = 0.0;
		for (int i = 0; i < dienste.size(); i++)
		{
			Dienst d = dienste.get(i);
			List<Mitglied> teilnehmer = d.getTeilnehmer().getValue();
			if(typ == null || typ.equals(d.getDienstart().getValue()))
			{
				if(d.getEnde().isNotNull() && d.getBeginn().isNotNull())
				{
					hours += teilnehmer.size() * ((Time)d.getEnde().getValue()).sub((Time)d.getBeginn().getValue()).toDouble();
				}
				else
				{
					errorMissingBeginEnd = true;
				}
			}
		}
		return hours;
	}
	
	/**
	 * Distinct members in order of first appearance. Dienste with a null participant list are
	 * skipped, and duplicates are detected via contains, i.e. equals.
	 */
	private List<Mitglied> getTeilnehmer(List<Dienst> dienste)
	{
		List<Mitglied> tn = new ArrayList<>();
		for (int i = 0; i < dienste.size(); i++)
		{
			Dienst d = dienste.get(i);
			List<Mitglied> teilnehmer = d.getTeilnehmer().getValue();
			if(teilnehmer != null)
			{
				for (int x = 0; x < teilnehmer.size(); x++)
				{
					if (!tn.contains(teilnehmer.get(x)))
					{
						tn.add(teilnehmer.get(x));
					}
				}
			}
		}
		return tn;
	}
	
	/**
	 * Modal dialog for the date range and Zielgruppe. The constructor blocks in setVisible(true)
	 * until dispose() is called.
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
			super(Workbench.getActiveWindow(), Localize.getString("zeitraum.auswahl.text"), true);
			EntityManager em = EntityManager.getDefaultEntityManager();
			try
			{
				createViews();
				em.startTransaction();
				ValidationComponentCreator.fillComboBox(zielgruppe, Zielgruppe.class);
				em.closeTransaction();
			}
			catch (Exception ex)
			{
				// If views or the combo box fail, the transaction is rolled back but the dialog is
				// still shown.
				try
				{
					em.rollbackTransaction();
				}
				catch (PersistenceException e)
				{
					LOG.error("", e);
				}
			}
			// Defaults to the whole previous calendar year. The Date arguments are day, month,
			// year.
			de.bramezo.util.rcp.Date date = new de.bramezo.util.rcp.Date();
			de.bramezo.util.rcp.Date tmpDate = new de.bramezo.util.rcp.Date(1, 1, date.getYear() - 1);
			start.setDate(tmpDate.getDate());
			tmpDate = new de.bramezo.util.rcp.Date(31, 12, date.getYear() - 1);
			end.setDate(tmpDate.getDate());
			pack();
			setLocationRelativeTo(Workbench.getActiveWindow());
			setVisible(true);
		}
		
		public java.util.Date getStartDate()
		{
			return start.getDate();
		}
		
		public java.util.Date getEndDate()
		{
			return end.getDate();
		}
		
		public Zielgruppe getZielgruppe()
		{
			return (Zielgruppe) zielgruppe.getSelectedItem();
		}
		@Override
		public void actionPerformed(ActionEvent event)
		{
			Object o = event.getSource();
			String cmd = event.getActionCommand();
			if("OK".equals(cmd))
			{
				// OK closes the dialog only when both dates are set; otherwise it stays open.
				if(start.getDate() != null && end.getDate() != null)
				{
					dispose();
				}
			}
			else if("Abbrechen".equals(cmd))
			{
				// Clearing start makes getStartDate() return null, which the caller treats as
				// cancellation.
				start.setDate(null);
				dispose();
			}
			else if(o == lastYear)
			{
				de.bramezo.util.rcp.Date date = new de.bramezo.util.rcp.Date();
				de.bramezo.util.rcp.Date tmpDate = new de.bramezo.util.rcp.Date(1, 1, date.getYear() - 1);
				start.setDate(tmpDate.getDate());
				tmpDate = new de.bramezo.util.rcp.Date(31, 12, date.getYear() - 1);
				end.setDate(tmpDate.getDate());
			}
			else if(o == thisYear)
			{
				de.bramezo.util.rcp.Date date = new de.bramezo.util.rcp.Date();
				de.bramezo.util.rcp.Date tmpDate = new de.bramezo.util.rcp.Date(1, 1, date.getYear());
				start.setDate(tmpDate.getDate());
				tmpDate = new de.bramezo.util.rcp.Date(31, 12, date.getYear());
				end.setDate(tmpDate.getDate());
			}
		}
		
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

			lastYear = new JButton("" + (new de.bramezo.util.rcp.Date().getYear() - 1));
			years.add(lastYear);
			thisYear = new JButton("" + new de.bramezo.util.rcp.Date().getYear());
			years.add(thisYear);

			label = new JLabel("Jahre:");
			gbc.gridx = 1;
			gbc.gridy++;
			content.add(label, gbc);
			gbc.gridx++;
			gbc.gridwidth = 5;
			content.add(years, gbc);
			gbc.gridwidth = 1;

			label = new JLabel("Statistik für:");
			// Skips one grid row to leave a gap before the Zielgruppe selection.
			gbc.gridy += 2;
			gbc.gridwidth = 5;
			gbc.gridx = 1;
			content.add(label, gbc);
			gbc.gridwidth = 1;
			zielgruppe = new JComboBox<>();
			zielgruppe.setRenderer(new ZielgruppeRenderer());
			gbc.gridy++;
			content.add(zielgruppe, gbc);

			// The command strings "OK" and "Abbrechen" must match those checked in
			// actionPerformed.
			ButtonPanel panel = new ButtonPanel(new String[]
			{ "OK", "Abbrechen" }, 0);
			panel.addActionListener(this);
			gbc.gridy++;
			gbc.gridwidth = 5;
			content.add(panel, gbc);
			// An IOException from loading the icon propagates to the constructor's catch.
			Image image = ImageIO.read(getClass().getResource("/icons/date.png"));
			TitledPanel tpanel = new TitledPanel(image, "<html>Auswahl des Zeitraumes, für den die Statistik<br>erstellt werden soll.", content);
			setContentPane(tpanel);
			lastYear.addActionListener(this);
			thisYear.addActionListener(this);
		}
	}
}
