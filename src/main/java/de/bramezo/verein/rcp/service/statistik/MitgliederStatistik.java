/*
 * Builds membership statistics for a reference date. init loads the current members, of one status
 * or of all, then groups them by status name and by age and draws five charts that addChart stores
 * under fixed file names. getKeywordSubstitution fills the HTML template's MITGLIEDER, ALTER,
 * ALTERSSPALTEN and STICHTAG keywords from those groupings and hands every other keyword to the
 * base class. The first three keywords read state that only init fills, so init must run before
 * they are substituted, except while unknown keywords are being collected. ALTER and ALTERSSPALTEN
 * sort the status names the same way, so the cells of each age row line up under the header cells.
 */
package de.bramezo.verein.rcp.service.statistik;

import de.bramezo.log.Log;
import de.bramezo.opa.ComplexCondition;
import de.bramezo.opa.Condition;
import de.bramezo.opa.ConditionGroup;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.Operator;
import de.bramezo.opa.PersistenceException;
import de.bramezo.util.RemoteException;
import de.bramezo.util.Utilities;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.objects.Geschlecht;
import de.bramezo.verein.objects.Status;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

/**
 * The current members on a reference date, of one status or of all when status is null: grouped
 * by status and by age, with five charts beside the HTML file.
 */
public class MitgliederStatistik extends BaseStatistik
{
	private static final Log LOG = Log.getLogger(MitgliederStatistik.class);
	private List<Mitglied> mitglieder;
	/**
	 * Raw map from status name, or "Unbekannt" for a member without status, to a Vector of the
	 * members with that status.
	 */
	private Hashtable mitgliederByState;
	/**
	 * Maps an age at the reference date, as computed by getAge, to the members of that age.
	 */
	private Map<Integer, AltersStatistikEntry> altersStatistik;
	/**
	 * Reference date for every age and for the STICHTAG keyword.
	 */
	private Date stichtag;
	private Status status;

	/**
	 * Only stores the arguments; members are loaded and charts drawn later, in init.
	 */
	public MitgliederStatistik(Date stichtag, Status status)
	{
		super("/config/statistik/MitgliederStatistik.html");
		this.stichtag = stichtag;
		this.status = status;
	}

	@Override
	protected void init() throws RemoteException
	{
		try
		{
			// A PersistenceException is rethrown as a RemoteException with an empty message and
			// the original as cause.
			mitglieder = findMitglieder(status);
		}
		catch (PersistenceException e)
		{
			throw new RemoteException("", e);
		}
		LOG.debug("Anzahl Mitglieder: " + mitglieder.size());
		// The two groupings come first because the keyword substitution reads them; the charts
		// read the member list directly.
		createMitgliederByState();
		createAltersStatistik();

		createJobChart();
		createJobChart2();
		createAgeChart();
		createStateChart();
		createFuehrerscheinChart();
	}

	private void createMitgliederByState()
	{
		Hashtable ht = new Hashtable();
		for (int i = 0; i < mitglieder.size(); i++)
		{
			Mitglied m = mitglieder.get(i);
			String status;
			// The same naming rule as in getByStatusCount, so a key here matches the status
			// strings counted per age.
			if(m.getStatus().isNotNull())
				status = m.getStatus().getValue().getName().getValue();
			else status = "Unbekannt";
			Vector v = (Vector) ht.get(status);
			if(v == null)
			{
				v = new Vector();
				ht.put(status, v);
			}
			// Members of one status keep the order of the query result.
			v.addElement(m);
		}
		mitgliederByState = ht;
	}

	private void createAltersStatistik()
	{
		Map<Integer, AltersStatistikEntry> ht = new HashMap<Integer, AltersStatistikEntry>();
		Iterator<Mitglied> enumer = mitglieder.iterator();
		while (enumer.hasNext())
		{
			Mitglied m = enumer.next();
			Integer age = Integer.valueOf(getAge(m, stichtag));
			AltersStatistikEntry entry = ht.get(age);
			if(entry == null)
			{
				entry = new AltersStatistikEntry();
				ht.put(age, entry);
			}
			entry.mitglieder.add(m);
		}
		altersStatistik = ht;
	}

	class AltersStatistikEntry
	{
		List<Mitglied> mitglieder = new ArrayList<Mitglied>();

		/**
		 * Counts the members of this age whose status name, or "Unbekannt", equals the given one;
		 * ALTER calls it once per sorted key of mitgliederByState.
		 */
		public int getByStatusCount(String status)
		{
			int count = 0;
			for (int i = 0; i < mitglieder.size(); i++)
			{
				String state;
				if(mitglieder.get(i).getStatus().isNotNull())
					state = mitglieder.get(i).getStatus().getValue().getName().getValue();
				else state = "Unbekannt";
				if(Utilities.equals(state, status))
				{
					count++;
				}
			}
			return count;
		}
	}

	private void createAgeChart()
	{
		DefaultPieDataset data = new DefaultPieDataset();
		// Slots 0 to 9 are decades of age and slot 10 holds members without a birth date.
		int alter[] = new int[11];

		for (int i = 0; i < mitglieder.size(); i++)
		{
			Mitglied mitglied = mitglieder.get(i);
			if(mitglied.getGeburtsdatum().isNull())
			{
				alter[10]++;
			}
			else
			{
				int age = getAge(mitglied, stichtag);
				// The decade is clamped to 0..9: age 37 gives slot 3, labelled "30-40", age 95
				// gives slot 9, labelled "90-", and a negative age gives slot 0.
				int group = age / 10;
				if(group < 0) group = 0;
				if(group > 9) group = 9;
				alter[group]++;
			}
		}
		// alter.length - 2 is 9, so this labels slots 0 to 8 as "0-10" to "80-90"; a boundary age
		// such as 40 falls in "40-50".
		for (int i = 0; i < alter.length - 2; i++)
		{
			data.setValue(i * 10 + "-" + (i + 1) * 10, alter[i]);
		}
		data.setValue("90-", alter[9]);
		data.setValue("Nicht erfasst", alter[10]);

		JFreeChart chart = ChartFactory.createPieChart3D("Mitglieder nach Alter", data, true, true, false);
		PiePlot plot = (PiePlot) chart.getPlot();
		plot.setLabelGenerator(new StandardPieSectionLabelGenerator());

		addChart(chart, "alter.jpg");
	}

	private void createStateChart()
	{
		DefaultPieDataset data = new DefaultPieDataset();

		for (int i = 0; i < mitglieder.size(); i++)
		{
			Mitglied mitglied = mitglieder.get(i);
			Status status = mitglied.getStatus().getValue();
			// Members without a status are left out of this chart, while the table counts them
			// under "Unbekannt".
			if(status != null)
			{
				Number n = null;
				try
				{
					// For a status name that is not yet in the dataset this lookup fails, and the
					// catch adds it with 0 before the increment below.
					n = data.getValue((Comparable) status.getName().getValue());
				}
				catch (Exception ex)
				{
					data.setValue((Comparable) status.getName().getValue(), 0);
					n = 0;
				}
				data.setValue((Comparable) status.getName().getValue(), n.doubleValue() + 1);
			}
		}

		JFreeChart chart = ChartFactory.createPieChart3D("Mitglieder nach Status", data, true, true, false);
		PiePlot plot = (PiePlot) chart.getPlot();
		plot.setLabelGenerator(new StandardPieSectionLabelGenerator());
		addChart(chart, "status.jpg");
	}

	private void createFuehrerscheinChart()
	{
		DefaultPieDataset data = new DefaultPieDataset();
		int schein[] = new int[6];

		for (int i = 0; i < mitglieder.size(); i++)
		{
			Mitglied mitglied = mitglieder.get(i);
			// Each member is counted once, under the highest class found in the order CE, C, C1,
			// BE, B; a member with B and C1 counts as C1, and one with none counts as "Keinen".
			if(mitglied.getKlasseCE().isNotNull())
				schein[4]++;
			else if(mitglied.getKlasseC().isNotNull())
				schein[3]++;
			else if(mitglied.getKlasseC1().isNotNull())
				schein[2]++;
			else if(mitglied.getKlasseBE().isNotNull())
				schein[1]++;
			else if(mitglied.getKlasseB().isNotNull())
				schein[0]++;
			else
				schein[5]++;
		}
		data.setValue("Klasse B", schein[0]);
		data.setValue("Klasse BE", schein[1]);
		data.setValue("Klasse C1", schein[2]);
		data.setValue("Klasse C", schein[3]);
		data.setValue("Klasse CE", schein[4]);
		data.setValue("Keinen", schein[5]);

		JFreeChart chart = ChartFactory.createPieChart3D("Führerscheine", data, true, true, false);
		PiePlot plot = (PiePlot) chart.getPlot();
		plot.setLabelGenerator(new StandardPieSectionLabelGenerator());

		addChart(chart, "fuehrerschein.jpg");
	}

	private void createJobChart()
	{
		DefaultCategoryDataset data = new DefaultCategoryDataset();
		for (int i = 0; i < mitglieder.size(); i++)
		{
			Mitglied m = mitglieder.get(i);
			String beruf = m.getBeruf().getValue();
			// isEmpty is true for null and "", and both are counted as "Nicht erfasst".
			if(m.getBeruf().isEmpty())
				beruf = "Nicht erfasst";
			Number n = null;
			try
			{
				// All counts sit in the single row "Beruf" with one column per job; a new job
				// makes this lookup throw, and the catch starts that column at 0.
				n = data.getValue("Beruf", beruf);
			}
			catch (Exception ex)
			{
				data.setValue(0, "Beruf", beruf);
				n = 0;
			}
			data.setValue(n.doubleValue() + 1, "Beruf", beruf);
		}

		JFreeChart chart = ChartFactory.createBarChart("Mitglieder nach Berufen", "Berufsgruppen", "", data,
				PlotOrientation.VERTICAL, false, true, false);
		CategoryPlot plot = chart.getCategoryPlot();
		CategoryAxis axis = plot.getDomainAxis();
		// Job names are drawn turned by 90 degrees so that long names fit under the bars.
		axis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_90);

		addChart(chart, "Berufe.jpg");
	}

	private void createJobChart2()
	{
		DefaultCategoryDataset data = new DefaultCategoryDataset();
		for (int i = 0; i < mitglieder.size(); i++)
		{
			Mitglied m = mitglieder.get(i);
			String beruf = m.getBeruf().getValue();
			// Unlike createJobChart, members with an empty job are skipped here, and this chart
			// shows a legend.
			if(!m.getBeruf().isEmpty())
			{
				Number n = null;
				try
				{
					n = data.getValue("Beruf", beruf);
				}
				catch (Exception ex)
				{
					data.setValue(0, "Beruf", beruf);
					n = 0;
				}
				data.setValue(n.doubleValue() + 1, "Beruf", beruf);
			}
		}

		JFreeChart chart = ChartFactory.createBarChart("Mitglieder nach Berufen (nur die erfassten)", "Berufsgruppen", "", data,
				PlotOrientation.VERTICAL, true, true, false);
		CategoryPlot plot = chart.getCategoryPlot();
		CategoryAxis axis = plot.getDomainAxis();
		axis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_90);

		addChart(chart, "Berufe2.jpg");
	}

	@Override
	protected String getKeywordSubstitution(String keyword) throws Exception
	{
		String string = null;
		// Keywords are matched without regard to case.
		if(keyword.toUpperCase().equals("MITGLIEDER"))
		{
			// The groupings are made by init, which only save runs; while the unknown keywords are
			// collected these keywords count as known.
			if(isGettingUnknown())
				return "";
			string = "";
			// Rows follow the Hashtable's enumeration order, not sorted status names.
			Enumeration enumer = mitgliederByState.keys();
			while (enumer.hasMoreElements())
			{
				string += "<tr><td>";
				String state = (String) enumer.nextElement();
				Vector v = (Vector) mitgliederByState.get(state);
				int woman = getWomanCount(v);
				// Every member not marked WEIBLICH, including one without a gender, is counted as
				// a man.
				int men = v.size() - woman;
				string += state +
				 "</td><td>" + v.size() +
				 "</td><td>" + men +
				 "</td><td>" + woman +
				 "</td><td>" + getAltersSchnitt(v) +
				 "</td></tr>\n";
			}
		}
		else if(keyword.toUpperCase().equals("ALTER"))
		{
			if(isGettingUnknown())
				return "";
			string = "";
			// Ages are listed in ascending order, one row per age that occurs.
			List<Integer> keys = new ArrayList<Integer>(altersStatistik.keySet());
			Collections.sort(keys);
			// Sorted like ALTERSSPALTEN, so the per-status count cells match the header cells
			// written there.
			List<String> status = new ArrayList<String>(mitgliederByState.keySet());
			Collections.sort(status);
			for (int i = 0; i < keys.size(); i++)
			{
				string += "<tr><td>";
				Integer age = keys.get(i);
				AltersStatistikEntry entry = altersStatistik.get(age);
				string += age +
				 "</td><td>" + entry.mitglieder.size() +
				 "</td>";
				for (int x = 0; x < status.size(); x++)
				{
					string += "<td>" + entry.getByStatusCount(status.get(x)) + "</td>";
				}
				string += "<td>";
				for (int x = 0; x < entry.mitglieder.size(); x++)
				{
					if(x > 0) string += ", ";
					// The last cell lists the names of all members of this age, separated by
					// commas.
					string += entry.mitglieder.get(x).getName();
				}
				string += "</td>";
				string += "</tr>\n";
			}
		}
		else if(keyword.toUpperCase().equals("ALTERSSPALTEN"))
		{
			if(isGettingUnknown())
				return "";
			string = "";
			List<String> status = new ArrayList<String>(mitgliederByState.keySet());
			Collections.sort(status);
			for (int x = 0; x < status.size(); x++)
			{
				string += "<th>" + status.get(x) + "</th>";
			}
		}
		else if("STICHTAG".equalsIgnoreCase(keyword))
		{
			// Formats the reference date in the default date style of the default locale; this
			// keyword needs no data from init.
			DateFormat df = DateFormat.getDateInstance();
			string = df.format(stichtag);
		}

		// Keywords not handled above go to the base class.
		if(string == null)
			string = super.getKeywordSubstitution(keyword);
		return string;
	}

	private int getWomanCount(Vector v)
	{
		int count = 0;
		for (int i = 0; i < v.size(); i++)
		{
			Mitglied m = (Mitglied) v.elementAt(i);
			// Only members whose gender equals Geschlecht.WEIBLICH are counted; null or other
			// values are not.
			if(Geschlecht.WEIBLICH.equals(m.getGeschlecht().getValue()))
				count++;
		}
		return count;
	}

	/**
	 * Average age, over only those members who have a birth date, truncated to an int: ages 30 and
	 * 33 give 31.5 and so 31.
	 */
	private int getAltersSchnitt(Vector v)
	{
		int count = 0;
		double age = 0;
		for (int i = 0; i < v.size(); i++)
		{
			Mitglied m = (Mitglied) v.elementAt(i);
			if(m.getGeburtsdatum().isNotNull())
			{
				age += getAge(m, stichtag);
				count++;
			}
		}
		// If no member has a birth date this is 0.0 / 0, which is NaN, and the cast to int gives
		// 0.
		return (int) (age / count);
	}

	/**
	 * Current members only: no leaving date, not deceased and not flagged deleted; a status
	 * narrows the set further.
	 */
	private List<Mitglied> findMitglieder(Status status) throws PersistenceException
	{
		EntityManager em = EntityManager.getDefaultEntityManager();
		em.startTransaction();
		ComplexCondition complexQuery = new ComplexCondition(em, Mitglied.class);
		// Query depth is set to Integer.MAX_VALUE.
		complexQuery.setDepth(Integer.MAX_VALUE);
		ConditionGroup cgroup = new ConditionGroup();
		// A null leaving date and a null date of death mark a member as current.
		Condition con = new Condition(null, "austrittsdatum", Operator.IS_NULL, "");
		cgroup.addCondition(con);
		con = new Condition(null, "verstorbenAm", Operator.IS_NULL, "");
		cgroup.addCondition(con);
		if(status != null)
		{
			con = new Condition(null, "status", Operator.EQUALS, status);
			cgroup.addCondition(con);
		}
		// Excludes members flagged deleted, the flag that AbstractValidateableObjectContainer
		// keeps.
		con = new Condition(null, "deleted", Operator.NOT_EQUAL, Boolean.valueOf(true));
		cgroup.addCondition(con);
		complexQuery.setConditions(cgroup);
		List<Mitglied> mitglieder = em.getByComplexCondition(complexQuery);
		em.closeTransaction();
		return mitglieder;
	}
}
