/*
 * Produces a birthday list of current members as a temporary HTML file and opens it with the
 * desktop's default handler. The constructor asks for a reference date, which is preset from and
 * saved back to the application configuration, loads members, writes the file and opens it.
 * Members are sorted by month and day of birth, and each line shows the age as of the reference
 * date. Round ages (multiples of 10) are set in bold.
 */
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

public class GeburtstagsListe
{
	/**
	 * Orders members by birthday within the year, ignoring the birth year, by comparing
	 * fixed-width "MMDD" strings.
	 */
	class GeburtstagsComparator implements Comparator<Mitglied>
	{
		
		/**
		 * Date.getMonth is 0-based, so 5 March gives "02" + "05" = "0205"; equal width makes
		 * string order equal to calendar order. A member without a birth date keeps "0000" and
		 * sorts first.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public int compare(Mitglied o1, Mitglied o2)
		{
			Date d1 = o1.getGeburtsdatum().getValue();
			Date d2 = o2.getGeburtsdatum().getValue();
			String s1 = "0000";
			String s2 = "0000";
			if(d1 != null)
				s1=format2Digits(d1.getMonth())+format2Digits(d1.getDate());
			if(d2 != null)
				s2=format2Digits(d2.getMonth())+format2Digits(d2.getDate());
			return s1.compareTo(s2);
		}
		
		/**
		 * Pads 0 to 9 to two digits; larger values are returned as they are.
		 */
		private String format2Digits(int i)
		{
			if(i<10 && i>=0)
				return "0"+i;
			return ""+i;
		}
	}
	
	private final static Log LOG = Log.getLogger(GeburtstagsListe.class);

    /**
     * Application configuration used to remember the last reference date between runs.
     */
    private Configuration config = ConfigurationFactory.getInstance().getConfiguration("application");
	private Date stichtag;
	
	/**
	 * Runs the whole export from the constructor. Any exception in dialog, query, writing or
	 * opening is caught and logged through the root logger, so callers never see it.
	 */
	public GeburtstagsListe()
	{
		// Without a stored reference date, today is offered.
		Date date = config.getDate("STICHTAG_GEBURTSTAG");
		if(date==null)
			date = new Date();
		DateSelector dateSelector = new DateSelector(date);
		try
		{
	        Image image = ImageIO.read(getClass().getResource("/icons/date.png"));
			date = dateSelector.showDialog(Workbench.getActiveWindow(), date, "Stichtag", "<html>Wählen Sie den Tag<BR>für den die Liste<BR> erstellt werden soll.", image);
			stichtag = date;
	        // The chosen date is written back so the next run presets it.
	        config.set("STICHTAG_GEBURTSTAG", stichtag);
	        List<Mitglied> mitg = findMitglieder();
	        LOG.debug("Anzahl Mitglieder: "+mitg.size());
	        // The file name gets a generated unique part, and the file is removed when the JVM
	        // exits.
	        File file = File.createTempFile("geburtstagsliste", ".html");
	        file.deleteOnExit();
	        writeExport(file, mitg);
            // Opens the file with whatever application the desktop associates with HTML.
            Desktop.getDesktop().open(file);
		}
		catch (Exception ex)
		{
			Log.getRootLogger().log(2L, ex);
		}
        
	}

    /**
     * Returns -1 when there is no birth date; otherwise the year difference between the given day
     * and the birth date, as computed by DateTimeUtilities.
     */
    protected int getAge(Mitglied m, Date today)
    {
        Date geb = m.getGeburtsdatum().getValue();
        if(geb == null)
            return -1;
        return DateTimeUtilities.getYearDifference(today, geb);
    }

	/**
	 * Loads members with no exit date, no date of death and not flagged deleted. It then removes
	 * those on the exclude list of type 'lehrgang', if such a list exists.
	 */
	private List<Mitglied> findMitglieder() throws PersistenceException
	{
        EntityManager em = EntityManager.getDefaultEntityManager();
        em.startTransaction();
        ComplexCondition complexQuery = new ComplexCondition(em, Mitglied.class);
        ConditionGroup cgroup = new ConditionGroup();
        // IS_NULL conditions carry an empty string as value.
        Condition con = new Condition(null, "austrittsdatum", Operator.IS_NULL, "");
        cgroup.addCondition(con);
        con = new Condition(null, "verstorbenAm", Operator.IS_NULL, "");
        cgroup.addCondition(con);
        con = new Condition(null, "deleted", Operator.NOT_EQUAL, Boolean.TRUE);
        cgroup.addCondition(con);
        complexQuery.setConditions(cgroup);
        List<Mitglied> mitglieder = em.getByComplexCondition(complexQuery);
        // A missing exclude list leaves the member list unchanged.
        ExcludeList exl = em.getByCondition(ExcludeList.class, "type='lehrgang'", Integer.MAX_VALUE);
        if(exl!=null)
        	mitglieder.removeAll(exl.getMitglieder().getValue());
        em.closeTransaction();
        return mitglieder;
	}

    /**
     * Writes a UTF-8 HTML page with the reference date and one line per member that has a birth
     * date. Dates are formatted in the default locale's MEDIUM style.
     */
    @SuppressWarnings("deprecation")
    protected void writeExport(File file, List<Mitglied> mitglieder) throws IOException
    {
        // The writer's UTF-8 encoding matches the charset declared in the meta tag below.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),"UTF-8"));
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
        writer.write("Stichtag: "+df.format(stichtag));
        writer.write("</p>");
        writer.write("Eine Liste der Geburtstage eines Jahres bis zum Stichtag.<p>");
        // Sorts the caller's list in place by month and day.
        Collections.sort(mitglieder, new GeburtstagsComparator());
        for(Mitglied m : mitglieder)
        {
        	// Members without a birth date are left out, so getAge's -1 never reaches the output
        	// here.
        	if(m.getGeburtsdatum().isNull())
        		continue;
        	writer.write(df.format(m.getGeburtsdatum().getValue()));
	        int age = getAge(m, stichtag);
	        // Ages divisible by 10 are bold, e.g. 30 or 50; an age of 0 is bold as well.
	        if(age%10 == 0)
	            writer.write("<b>");
	        writer.write(" ("+age+") ");
	        writer.write(m.getName());
	        if(age%10 == 0)
	            writer.write("</b>");
	        writer.write("<BR>");
        }
        writer.write("</body>");
        writer.write("</html>");
        writer.close();
    }
}
