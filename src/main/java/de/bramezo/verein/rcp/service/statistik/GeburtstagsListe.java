/*
 * Produces a birthday list of active members from a template built in code instead of loaded. init
 * loads the members with no exit date and no death date who are not deleted, minus those on the
 * "lehrgang" exclude list, into the mitglieder field. The single MITGLIEDER marker is then
 * replaced by one line per member with a birth date, sorted by month and day. Each line shows the
 * birth date, the age at the cut-off date and the name, and ages divisible by ten are bold.
 */
package de.bramezo.verein.rcp.service.statistik;

import de.bramezo.configuration.Configuration;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.log.Log;
import de.bramezo.opa.ComplexCondition;
import de.bramezo.opa.Condition;
import de.bramezo.opa.ConditionGroup;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.Operator;
import de.bramezo.opa.PersistenceException;
import de.bramezo.util.DateTimeUtilities;
import de.bramezo.util.RemoteException;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.exclude.ExcludeList;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class GeburtstagsListe extends BaseStatistik
{
	/**
	 * Orders members by month and day only, ignoring the year, by comparing zero-padded strings of
	 * the month from getMonth (counted from 0) followed by the day. For example, March 5 gives
	 * "0205". Members without a birth date get "0000" and sort first.
	 */
	class GeburtstagsComparator implements Comparator<Mitglied>
	{
		@Override
		public int compare(Mitglied o1, Mitglied o2)
		{
			Date d1 = o1.getGeburtsdatum().getValue();
			Date d2 = o2.getGeburtsdatum().getValue();
			String s1 = "0000";
			String s2 = "0000";
			if(d1 != null)
				s1 = format2Digits(d1.getMonth()) + format2Digits(d1.getDate());
			if(d2 != null)
				s2 = format2Digits(d2.getMonth()) + format2Digits(d2.getDate());
			return s1.compareTo(s2);
		}
		
		private String format2Digits(int value)
		{
			return (value >= 0 && value < 10) ? "0" + value : "" + value;
		}
	}
	private static final Log LOG = Log.getLogger(GeburtstagsListe.class);
	private Configuration config = ConfigurationFactory.getInstance().getConfiguration("application");
	private Date stichtag;
	private List<Mitglied> mitglieder;

	public GeburtstagsListe(Date stichtag)
	{
		// Passes no template name, because the overridden loadContent builds the page and never
		// reads vorlage.
		super(null);
		this.stichtag = stichtag;
	}
	
	@Override
	protected int getAge(Mitglied m, Date today)
	{
		Date geb = m.getGeburtsdatum().getValue();
		if(geb == null)
			return -1;
		return DateTimeUtilities.getYearDifference(today, geb);
	}

	private List<Mitglied> findMitglieder() throws PersistenceException
	{
		EntityManager em = EntityManager.getDefaultEntityManager();
		em.startTransaction();
		ComplexCondition complexQuery = new ComplexCondition(em, Mitglied.class);

		ConditionGroup cgroup = new ConditionGroup();
		// The query keeps only members with no exit date, no death date and no deleted flag.
		Condition con = new Condition(null, "austrittsdatum", Operator.IS_NULL, "");
		cgroup.addCondition(con);
		con = new Condition(null, "verstorbenAm", Operator.IS_NULL, "");
		cgroup.addCondition(con);
		con = new Condition(null, "deleted", Operator.NOT_EQUAL, true);
		cgroup.addCondition(con);
		complexQuery.setConditions(cgroup);
		mitglieder = em.getByComplexCondition(complexQuery);
		// Members on the "lehrgang" exclude list are removed after the query, matched by Mitglied
		// equality.
		ExcludeList exl = em.getByCondition(ExcludeList.class, "type='lehrgang'", Integer.MAX_VALUE);
		if(exl != null)
		{
			mitglieder.removeAll(exl.getMitglieder().getValue());
		}
		em.closeTransaction();
		return mitglieder;
	}

	@Override
	protected String loadContent() throws IOException
	{
		StringBuilder writer = new StringBuilder();
		writer.append("<!DOCTYPE html>");
		writer.append("<html>");
		writer.append("<head>");
		writer.append("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\">");
		writer.append("</head>");
		writer.append("<body>");
		writer.append("<h1>");
		writer.append("Geburtstagsliste");
		writer.append("</h1>");
		writer.append("<p>");
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		writer.append("Stichtag: " + df.format(stichtag));
		writer.append("</p>");
		writer.append("Eine Liste der Geburtstage eines Jahres bis zum Stichtag.<p>");
		// This is the only marker in the page; the rest is fixed text plus the formatted cut-off
		// date.
		writer.append("##MITGLIEDER**");
		writer.append("</body>");
		writer.append("</html>");
		return writer.toString();
	}

	@Override
	protected String getKeywordSubstitution(String keyword) throws Exception
	{
		String value = null;
		if(keyword.toUpperCase().equals("MITGLIEDER"))
		{
			value = "";
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			// Sorts the field in place, which relies on init having filled mitglieder.
			Collections.sort(mitglieder, new GeburtstagsComparator());
			for (Mitglied m : mitglieder)
			{
				if (m.getGeburtsdatum().isNull())
					continue;
				value += df.format(m.getGeburtsdatum().getValue());
				int age = getAge(m, stichtag);
				// Ages divisible by ten are shown in bold, for example 30 or 50, and an age of 0
				// as well.
				if (age % 10 == 0)
				{
					value += "<b>";
				}
				value += " (";
				value += age;
				value += ") ";
				value += m.getName();
				if (age % 10 == 0)
				{
					value += "</b>";
				}
				value += "<BR>";
			}
		}
		if(value == null)
			value = super.getKeywordSubstitution(keyword);
		return value;
	}
	
	@Override
	protected void init() throws RemoteException
	{
		// Errors while loading members are only logged, so save goes on to render the page.
		try
		{
			List<Mitglied> mitg = findMitglieder();
			LOG.debug("Anzahl Mitglieder: " + mitg.size());
		}
		catch (Exception ex)
		{
			LOG.error("", ex);
		}
	}
}
