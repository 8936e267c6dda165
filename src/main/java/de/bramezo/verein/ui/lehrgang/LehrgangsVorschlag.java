/*
 * Builds a course-suggestion report. The constructor asks for a reference date, starting from the
 * stored STICHTAG value or today, and saves the chosen date back. It then loads the active members
 * and the current courses and evaluates each course's rule against every member, with that date
 * passed as "refDate". The matches are collected per course, written as a UTF-8 HTML page to a
 * temporary file and opened with the desktop's default viewer. The whole run happens inside the
 * constructor; writeExport reads the stichtag field, so that field must be set before the export.
 */
package de.bramezo.verein.ui.lehrgang;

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
import de.bramezo.util.Utilities;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.exclude.ExcludeList;
import de.bramezo.verein.lehrgang.Lehrgang;
import de.bramezo.verein.rcp.service.persistence.MitgliedDAO;
import de.bramezo.verein.rules.Rule;

import java.awt.Desktop;
import java.awt.Image;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class LehrgangsVorschlag
{
	private static final Log LOG = Log.getLogger(LehrgangsVorschlag.class);
	
	private Configuration			config;
	/**
	 * The reference date shown in the report heading and handed to every rule; it is assigned only
	 * inside the constructor, before writeExport runs.
	 */
	private Date stichtag;
	
	public LehrgangsVorschlag()
	{
		config = ConfigurationFactory.getInstance().getConfiguration("application");
		Date date = config.getDate("STICHTAG");
		if(date == null)
		{
			date = new Date();
		}
		DateSelector dateSelector = new DateSelector(date);
		// Any exception from here on, whether from the dialog, the queries, a rule or file
		// handling, is logged to the root logger and no report is opened.
		try
		{
			Image image = ImageIO.read(getClass().getResource("/icons/date.png"));
			// The dialog is preset with the stored or current date; its result becomes the
			// reference date and is written back under STICHTAG, so the next run starts from it.
			date = dateSelector.showDialog(Workbench.getActiveWindow(), date, "Stichtag", "<html>Wählen Sie den Tag<BR>für den die Vorschläge<BR> erstellt werden soll.", image);
			stichtag = date;
			config.set("STICHTAG", stichtag);
			List<Mitglied> mitg = findMitglieder();
			List<Lehrgang> lehrgaenge = getLehrgaenge();
			LOG.debug("Anzahl Mitglieder: "+mitg.size());
			Map<Lehrgang, List<Mitglied>> vorschlaege = new HashMap<>();
			// One parameter map is shared by all rule evaluations; it carries only the reference
			// date under "refDate".
			Map<String, Object> ruleParams = new HashMap<>();
			ruleParams.put("refDate", stichtag);
			for(int i = 0; i<lehrgaenge.size(); i++)
			{
				Lehrgang lg = lehrgaenge.get(i);
				Rule rule = lg.getRule();
				// A course without a rule gets no map entry and so no section in the report. A
				// course with a rule but no matching member still gets an empty list and appears
				// as a heading with no names.
				if(rule != null)
				{
					List<Mitglied> mitglieder = new ArrayList<>();
					vorschlaege.put(lg, mitglieder);
					for(int m = 0; m<mitg.size(); m++)
					{
						// Extensions are loaded before every evaluation, so with 4 rule-bearing
						// courses and 100 members this call runs 400 times.
						MitgliedDAO.getInstance().loadErweiterungen(mitg.get(m));
						boolean b = rule.evaluate(mitg.get(m), ruleParams);
						if(b)
						{
							mitglieder.add(mitg.get(m));
						}
					}
				}
			}
			File file = File.createTempFile("lehrgaenge", ".html");
			// The file stays until the JVM exits, so the external viewer can still read it while
			// the application runs.
			file.deleteOnExit();
			writeExport(file, vorschlaege);
			Desktop.getDesktop().open(file);
		}
		catch(Exception ex)
		{
			Log.getRootLogger().log(2L, ex);
		}		
	}

	/**
	 * Returns members whose austrittsdatum and verstorbenAm are null and whose deleted flag is not
	 * true. Members on the exclude list of type 'lehrgang' are then removed, which depends on
	 * Mitglied equality.
	 */
	private List<Mitglied> findMitglieder() throws PersistenceException
	{
		EntityManager em = EntityManager.getDefaultEntityManager();
		em.startTransaction();
		ComplexCondition complexQuery = new ComplexCondition(em, Mitglied.class);
		ConditionGroup cgroup = new ConditionGroup();
		Condition con = new Condition(null, "austrittsdatum", Operator.IS_NULL, "");
		cgroup.addCondition(con);
		con = new Condition(null, "verstorbenAm", Operator.IS_NULL, "");
		cgroup.addCondition(con);
		con = new Condition(null, "deleted", Operator.NOT_EQUAL, true);
		cgroup.addCondition(con);
		complexQuery.setConditions(cgroup);
		List<Mitglied> mitglieder = em.getByComplexCondition(complexQuery);
		
		//Remove Mitglieder on Exclude list
		ExcludeList exl = em.getByCondition(ExcludeList.class, "type='lehrgang'", Integer.MAX_VALUE);
		// If no such exclude list exists, every member found by the query stays in the result.
		if(exl != null)
		{
			mitglieder.removeAll(exl.getMitglieder().getValue());
		}
		em.closeTransaction();
		return mitglieder;
	}

	/**
	 * Loads all courses with an empty condition, then drops deleted ones and those flagged
	 * obsolete.
	 */
	private List<Lehrgang> getLehrgaenge() throws PersistenceException
	{
		EntityManager em = EntityManager.getDefaultEntityManager();
		em.startTransaction();
		List<Lehrgang> lehrgaenge = em.getByConditionAsList(Lehrgang.class, "", Integer.MAX_VALUE);
		em.closeTransaction();
		Utilities.filterDeleted(lehrgaenge);
		// Iterating from the end keeps index-based removal from skipping elements. With obsolete
		// items at 1 and 2, index 2 is removed first and index 1 is still valid.
		for(int i = lehrgaenge.size()-1; i>=0; i--)
		{
			if(lehrgaenge.get(i).getObsolete().isTrue())
			{
				lehrgaenge.remove(i);
			}
		}
		return lehrgaenge;
	}
	
	/**
	 * Writes the heading, the reference date in the medium locale format and the explanatory text.
	 * Each course then gets an H2 with its name, followed by one line per suggested member name.
	 */
	protected void writeExport(File file, Map<Lehrgang, List<Mitglied>> vorschlaege) throws IOException
	{
		BufferedWriter	writer;
		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));

		writer.write("<!DOCTYPE html>");
		writer.write("<html>");
		
		writer.write("<head>");
		writer.write("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\">");
		writer.write("</head>");

		writer.write("<body>");
		
			writer.write("<h1>");
		writer.write("Lehrgangsvorschläge");
			writer.write("</h1>");

			writer.write("<p>");
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			writer.write("Stichtag: "+df.format(stichtag));
			writer.write("</p>");
			writer.write("Dieses Dokument gibt die Mitglieder an,\u202d \u202cderen aktuelle\u202d \u202cQualifikation den Richtlinien für die Teilnahme an den genannten Lehrgängen entspricht.\u202d \u202cDarüber hinaus sollte bei der Vergabe der Lehrgänge der Bedarf sowie die persönliche Eignung der Mitglieder berücksichtigt werden.");
			writer.write("<BR>Die Regeln die zu diesen Vorschlägen führen können in den Einstellungen eingesehen und geändert werden.<p>");
			List<Lehrgang> lehrgaenge = new ArrayList<>(vorschlaege.keySet());
			// The map is a HashMap, so sorting by Lehrgang's natural order gives a fixed section
			// order. This requires Lehrgang to be Comparable.
			Collections.sort(lehrgaenge);
			for(Lehrgang lg : lehrgaenge)
			{
				writer.write("<H2>");
				writer.write(lg.getName().getValue());
				writer.write("</H2>");
				List<Mitglied> mitglieder = vorschlaege.get(lg);
				for(Mitglied m : mitglieder)
				{
					writer.write(m.getName());
					writer.write("<BR>");
				}
			}
		writer.write("</body>");
		writer.write("</html>");
		writer.close();
	}

}
