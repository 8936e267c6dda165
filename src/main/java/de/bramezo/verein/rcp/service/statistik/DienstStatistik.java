/*
 * Builds a duty statistics page for a date range and an optional target group. init loads the
 * Dienst rows dated within start and end, narrowed to zielgruppe when one is given, together with
 * all Dienstart rows. getKeywordSubstitution then renders table rows from these lists through the
 * counting helpers getAnzahl, getHours and getPersonHours. anzahlMap carries the per-type counts
 * from the DIENSTSTATISTIK keyword to the member header and member rows, so the template must
 * substitute that keyword first. Keywords not handled here go to the application keyword replacer
 * and then to the base class.
 */
package de.bramezo.verein.rcp.service.statistik;

import de.bramezo.application.keywords.KeywordReplacer;
import de.bramezo.authentication.SessionManager;
import de.bramezo.log.Log;
import de.bramezo.opa.ComplexCondition;
import de.bramezo.opa.Condition;
import de.bramezo.opa.ConditionGroup;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.Operator;
import de.bramezo.opa.PersistenceException;
import de.bramezo.remotecall.ServiceUtilities;
import de.bramezo.util.RemoteException;
import de.bramezo.util.Time;
import de.bramezo.util.Utilities;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.dienst.Dienst;
import de.bramezo.verein.dienst.Dienstart;
import de.bramezo.verein.dienst.Zielgruppe;
import de.bramezo.verein.rcp.VereinsService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DienstStatistik extends BaseStatistik
{
	private static final Log LOG = Log.getLogger(DienstStatistik.class);
	
	private Date start;
	private Date end;
	private List<Dienst> dienste = new ArrayList<Dienst>();
	private List<Dienstart> dienstarten = new ArrayList<Dienstart>();
	private Calendar cal = new GregorianCalendar();
	private Zielgruppe zielgruppe;
	/**
	 * Set by the hour sums whenever a matching duty lacks a begin or an end time.
	 */
	private boolean errorMissingBeginEnd;
	/**
	 * Holds the number of duties per type in the range. The DIENSTSTATISTIK keyword fills it.
	 */
	private Map<Dienstart, Integer> anzahlMap = new HashMap<Dienstart, Integer>();

	public DienstStatistik(Date start, Date end, Zielgruppe zielgruppe)
	{
		super("/config/statistik/DienstStatistik.html");
		this.start = start;
		this.end = end;
		this.zielgruppe = zielgruppe;
	}

	@Override
	protected void init() throws RemoteException
	{
		try
		{
			dienste = findDienste();
			EntityManager em = EntityManager.getDefaultEntityManager();
			em.startTransaction();
			dienstarten = em.getByConditionAsList(Dienstart.class, null, Integer.MAX_VALUE);
			em.closeTransaction();
		} catch (PersistenceException e)
		{
			throw new RemoteException("", e);
		}
	}

	/**
	 * Both date bounds are inclusive, so a duty dated exactly on start or end is counted. With a
	 * null zielgruppe, duties for all groups are loaded.
	 */
	private List<Dienst> findDienste() throws RemoteException, PersistenceException
	{
		EntityManager em = EntityManager.getDefaultEntityManager();
		em.startTransaction();
		ComplexCondition complexQuery = new ComplexCondition(em, Dienst.class);
		complexQuery.setDepth(Integer.MAX_VALUE);

		ConditionGroup cgroup = new ConditionGroup();
		Condition con = new Condition(null, "datum", Operator.GREATER_EQUAL, start);
		cgroup.addCondition(con);
		con = new Condition(null, "datum", Operator.LOWER_EQUAL, end);
		cgroup.addCondition(con);
		if (zielgruppe != null)
		{
			con = new Condition(null, "zielgruppe", Operator.EQUALS, zielgruppe);
			cgroup.addCondition(con);
		}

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
		// The keyword is upper-cased so the template's spelling of case doesn't matter.
		keyword = keyword.toUpperCase();
		if ("DIENSTSTATISTIK_FOOTER".equals(keyword))
		{
			// The totals row covers all duties: the number of duties, the summed number of
			// participants, the duty hours and the person-hours.
			StringBuilder sb = new StringBuilder();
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
		else if ("DIENSTSTATISTIK".equals(keyword))
		{
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < dienstarten.size(); i++)
			{
				Dienstart da = dienstarten.get(i);
				int anzahl = getAnzahl(dienste, null, da, false);
				anzahlMap.put(da, anzahl);
				// A type is shown when it has duties in the range or is not deleted, so deleted
				// types without duties are hidden. The header and member rows repeat this test so
				// their columns line up with this table.
				if(anzahl > 0 || ! da.isDeleted())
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
			for(int i=0; i<dienstarten.size(); i++)
			{
				Dienstart da = dienstarten.get(i);
				// anzahlMap must already hold every type at this point, which needs
				// DIENSTSTATISTIK to have been substituted earlier in the same template.
				int anzahl = anzahlMap.get(da).intValue();
				if(anzahl > 0 || ! da.isDeleted())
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
			// Each distinct participant gets one row, in the order of first appearance in the duty
			// list.
			List<Mitglied> mitglieder = getTeilnehmer(dienste);
			for(int i=0; i < mitglieder.size(); i++)
			{
				Mitglied m = mitglieder.get(i);
				sb.append("<tr><td>");
				sb.append(m.getVorname().getValue());
				sb.append("</td>");
				sb.append("<td>");
				sb.append(m.getNachname().getValue());
				sb.append("</td>");
				for(int x=0; x<dienstarten.size(); x++)
				{
					Dienstart da = dienstarten.get(x);
					int anzahl = anzahlMap.get(da).intValue();
					if(anzahl > 0 || ! da.isDeleted())
					{
						sb.append("<td>");
						// Each cell shows the number of this member's duties of this type,
						// followed by their summed duration in parentheses.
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
			// In the scan pass these return "" so they are never reported as unknown.
			if(isGettingUnknown())
				return "";
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
			string = df.format(start);
		}
		else if(keyword.toUpperCase().equals("BIS"))
		{
			if(isGettingUnknown())
				return "";
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
			string = df.format(end);
		}
		else if(keyword.toUpperCase().equals("FUER"))
		{
			if(isGettingUnknown())
				return "";
			string = zielgruppe.getName().getValue();
		}
		else
		{
			// Any other keyword goes to the application-wide replacer, with the club of the
			// current session set as data. If that replacer returns null, the base class resolves
			// it from BACKGROUND or the user-supplied values.
			KeywordReplacer kr = de.bramezo.verein.KeywordReplacer.getInstance();
			VereinsService rl = ServiceUtilities.getRemoteInstance(VereinsService.class);
			kr.setData("verein", rl.getVerein(SessionManager.getInstance().getSession().getId()));
			string = kr.replace(keyword, null);
		}
		if (string == null)
			string = super.getKeywordSubstitution(keyword);
		return string;
	}

	/**
	 * Counts the duties that match the type (null means any) and the member (null means any;
	 * otherwise the member must be a participant). With teilnehmerzahl it sums participant counts
	 * instead. For example, two matching duties with 3 and 4 participants give 2, or 7 with
	 * teilnehmerzahl.
	 */
	private int getAnzahl(List<Dienst> dienste, Mitglied m, Dienstart typ, boolean teilnehmerzahl)
	{
		int count = 0;
		for(int i=0; i<dienste.size(); i++)
		{
			Dienst d = dienste.get(i);
			
			List<Mitglied> teilnehmer = d.getTeilnehmer().getValue();
			if((typ == null || typ.equals(d.getDienstart().getValue())) && (m == null || ((teilnehmer != null) && teilnehmer.contains(m))))
			{
				if(! teilnehmerzahl)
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
	 * Sums end minus begin for each matching duty, without multiplying by the number of
	 * participants. A duty missing either time adds nothing and sets errorMissingBeginEnd.
	 */
	private double getHours(List<Dienst> dienste, Mitglied m, Dienstart typ)
	{
		double hours = 0;
		for(int i=0; i<dienste.size(); i++)
		{
			Dienst d = dienste.get(i);
			
			List<Mitglied> teilnehmer = d.getTeilnehmer().getValue();
			if((typ == null || typ.equals(d.getDienstart().getValue())) && (m == null || ((teilnehmer != null) && teilnehmer.contains(m))))
			{
				if(d.getEnde().isNotNull() && d.getBeginn().isNotNull())
				{
					hours += d.getEnde().getValue().sub(d.getBeginn().getValue()).toDouble();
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
	 * Multiplies each duty's duration by its number of participants; a duty of 2 hours with 5
	 * participants adds 10. Only the type filters the duties here, and the member argument is not
	 * consulted.
	 */
	private double getPersonHours(List<Dienst> dienste, Mitglied m, Dienstart typ)
	{
		double hours = 0;
		for(int i=0; i<dienste.size(); i++)
		{
			Dienst d = dienste.get(i);

			List<Mitglied> teilnehmer = d.getTeilnehmer().getValue();
			if((typ == null || typ.equals(d.getDienstart().getValue())))
			{
				if(d.getEnde().isNotNull() && d.getBeginn().isNotNull())
				{
					if (teilnehmer != null)
					{
						hours += (teilnehmer.size()) * d.getEnde().getValue().sub(d.getBeginn().getValue()).toDouble();
					}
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
	 * Duplicates are detected with List.contains, so equality of Mitglied decides whether a member
	 * appears once.
	 */
	private List<Mitglied> getTeilnehmer(List<Dienst> dienste)
	{
		List<Mitglied> tn = new ArrayList<Mitglied>();
		for(int i=0; i<dienste.size(); i++)
		{
			Dienst d = dienste.get(i);
			List<Mitglied> teilnehmer = d.getTeilnehmer().getValue();
			if(teilnehmer != null)
			{
				for (int x = 0; x < teilnehmer.size(); x++)
				{
					if(!tn.contains(teilnehmer.get(x)))
						tn.add(teilnehmer.get(x));
				}
			}
		}
		return tn;
	}
}
