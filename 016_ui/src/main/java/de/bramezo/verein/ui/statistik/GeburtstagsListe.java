package de.bramezo.verein.ui.statistik;

import de.bramezo.configuration.Configuration;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.gui.DateSelector;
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

import java.awt.Desktop;
import java.awt.Image;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes an HTML list of active members' birthdays, ordered by day of year, and opens it.
 */
public class GeburtstagsListe
{
	private static final Log LOG = Log.getLogger(GeburtstagsListe.class);
	private Configuration config = ConfigurationFactory.getInstance().getConfiguration("application");
	private Date stichtag;
	
	public GeburtstagsListe()
	{
		// The last chosen Stichtag is stored in the configuration and offered again; today is used
		// if none is stored.
		Date date = config.getDate("STICHTAG_GEBURTSTAG");
		if(date == null)
		{
			date = new Date();
		}
		DateSelector dateSelector = new DateSelector(date);
		try
		{
			Image image = ImageIO.read(getClass().getResource("/icons/date.png"));
			date = dateSelector.showDialog(Workbench.getActiveWindow(), date, "Stichtag", "<html>Wählen Sie den Tag<BR>für den die Liste<BR> erstellt werden soll.", image);
			stichtag = date;
			config.set("STICHTAG_GEBURTSTAG", stichtag);
			List<Mitglied> mitg = findMitglieder();
			LOG.debug("Anzahl Mitglieder: " + mitg.size());
			// Temporary file, removed when the JVM exits. Desktop.open hands it to the system's
			// associated application.
			File file = File.createTempFile("geburtstagsliste", ".html");
			file.deleteOnExit();
			writeExport(file, mitg);
			Desktop.getDesktop().open(file);
		}
		catch (Exception ex)
		{
			// All failures, including in the dialog or file writing, are only logged.
			Log.getRootLogger().log(2L, ex);
		}
	}
	
	protected int getAge(Mitglied m, Date today)
	{
		// Returns -1 when no birth date is set.
		Date geb = (Date) m.getGeburtsdatum().getValue();
		if(geb == null)
		{
			return -1;
		}
		return DateTimeUtilities.getYearDifference(today, geb);
	}
	
	private List<Mitglied> findMitglieder() throws PersistenceException
	{
		EntityManager em = EntityManager.getDefaultEntityManager();
		em.startTransaction();
		ComplexCondition complexQuery = new ComplexCondition(em, Mitglied.class);
		ConditionGroup cgroup = new ConditionGroup();
		// Only members with neither an exit date nor a death date are listed.
		Condition con = new Condition(null, "austrittsdatum", Operator.IS_NULL, "");
		cgroup.addCondition(con);
		con = new Condition(null, "verstorbenAm", Operator.IS_NULL, "");
		cgroup.addCondition(con);
		complexQuery.setConditions(cgroup);
		List<Mitglied> mitglieder = em.getByComplexCondition(complexQuery);
		// Members on the ExcludeList of type 'lehrgang' are removed, if such a list exists.
		ExcludeList exl = (ExcludeList) em.getByCondition(ExcludeList.class, "type='lehrgang'", Integer.MAX_VALUE);
		if(exl != null)
		{
			mitglieder.removeAll(exl.getMitglieder().getValue());
		}
		em.closeTransaction();
		return mitglieder;
	}
	
	protected void writeExport(File file, List<Mitglied> mitglieder) throws IOException
	{
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		writer.write("<!DOCTYPE html>");
		writer.write("<html>");
		writer.write("<head>");
		writer.write("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\">");
		writer.write("</head>");
		writer.write("<body>");
		writer.write("<h1>");
		writer.write("Geburtstagsliste");
		writer.write("</h1>");
		writer.write("<p>");
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		writer.write("Stichtag: " + df.format(stichtag));
		writer.write("</p>");
		writer.write("Eine Liste der Geburtstage eines Jahres bis zum Stichtag.<p>");
		Collections.sort(mitglieder, new GeburtstagsComparator());
		for(Mitglied m : mitglieder)
		{
			// Members without a birth date are sorted first by the comparator but not written.
			if(m.getGeburtsdatum().isNull())
			{
				continue;
			}
			writer.write(df.format((Date)m.getGeburtsdatum().getValue()));
			int age = getAge(m, stichtag);
			// Round ages such as 30 or 50 are printed in bold.
			if(age % 10 == 0)
			{
				writer.write("<b>");
			}
			writer.write(" (");
			writer.write("" + age);
			writer.write(") ");
			writer.write(m.getName());
			if(age % 10 == 0)
			{
				writer.write("</b>");
			}
			writer.write("<BR>");
		}
		writer.write("</body>");
		writer.write("</html>");
		writer.close();
	}
	
	/**
	 * Orders by month and day only, ignoring the year. The key is a fixed four-digit string, so
	 * string order equals calendar order.
	 */
	class GeburtstagsComparator implements Comparator<Mitglied>
	{

		@Override
		public int compare(Mitglied o1, Mitglied o2)
		{
			Date d1 = (Date)o1.getGeburtsdatum().getValue();
			Date d2 = (Date)o2.getGeburtsdatum().getValue();
			String s1 = "0000";
			String s2 = "0000";
			if(d1 != null)
			{
				// Date.getMonth() is zero-based. Example: 5 March gives month 2 and day 5, so the
				// key is "0205". A missing date gives "0000", which sorts first.
				s1 = "" + format2Digits(d1.getMonth()) + format2Digits(d1.getDate());
			}
			if(d2 != null)
			{
				s2 = "" + format2Digits(d2.getMonth()) + format2Digits(d2.getDate());
			}
			return s1.compareTo(s2);
		}
		
		private String format2Digits(int value)
		{
			return value >= 0 && value < 10 ? "0" + value : "" + value;
		}
	}

}
