/*
 * Builds a report of which active members meet each rank's rule on a chosen reference date, and
 * opens it with the desktop's default application for HTML files. The constructor does all the
 * work. It asks for the date in a dialog that starts at the date stored in the application
 * configuration, and it stores the choice back. It then loads members and ranks through the two
 * query helpers, evaluates every rank's rule against every member, and hands the resulting map to
 * writeExport. writeExport reads the stichtag field for its header, so it relies on the
 * constructor having set that field first.
 */
package de.bramezo.verein.ui.dienstgrad;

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
import de.bramezo.verein.dienstgrad.Dienstgrad;
import de.bramezo.verein.exclude.ExcludeList;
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

public class DienstgradVorschlag
{
	private static final Log LOG = Log.getLogger(DienstgradVorschlag.class);

	/**
	 * Application-wide settings; the key STICHTAG keeps the last chosen reference date between
	 * runs.
	 */
	private Configuration config = ConfigurationFactory.getInstance().getConfiguration("application");
	/**
	 * Reference date the rules are evaluated against; set in the constructor and printed by
	 * writeExport.
	 */
	private Date stichtag;

	public DienstgradVorschlag()
	{
		Date date = config.getDate("STICHTAG");
		// Without a stored date the dialog starts at today.
		if (date == null)
			date = new Date();
		DateSelector dateSelector = new DateSelector(date);
		try
		{
			Image image = ImageIO.read(getClass().getResource("/icons/date.png"));
			// The date returned by the dialog becomes the reference date and is written back to
			// the configuration.
			date = dateSelector.showDialog(Workbench.getActiveWindow(), date, "Stichtag", "<html>"+"Wählen Sie den Tag<BR>für den die Vorschläge<BR> erstellt werden soll.", image);
			stichtag = date;
			config.set("STICHTAG", stichtag);

			List<Mitglied> mitg = findMitglieder();
			List<Dienstgrad> dienstgrade = getDienstgrade();
			LOG.debug("Anzahl Mitglieder: " + mitg.size());
			Map<Dienstgrad, List<Mitglied>> vorschlaege = new HashMap<Dienstgrad, List<Mitglied>>();
			// Every rule receives the same parameter map, with the reference date under the key
			// refDate.
			Map<String, Object> ruleParams = new HashMap<String, Object>();
			ruleParams.put("refDate", stichtag);
			for (int i = 0; i < dienstgrade.size(); i++)
			{
				Dienstgrad dg = dienstgrade.get(i);				
				Rule rule = dg.getRule();
				// A rank without a rule gets no map entry and so no section in the report. A rank
				// with a rule but no matching member still gets an empty list, so its heading
				// appears with no names.
				if (rule != null)
				{
					List<Mitglied> mitglieder = new ArrayList<Mitglied>();
					vorschlaege.put(dg, mitglieder);
					for (int m = 0; m < mitg.size(); m++)
					{	
						// The member's extensions are loaded before its rule is evaluated.
						MitgliedDAO.getInstance().loadErweiterungen(mitg.get(m));
						if (rule.evaluate(mitg.get(m), ruleParams))
						{
							mitglieder.add(mitg.get(m));
						}
					}
				}
			}
			// The report goes to a temporary file that is deleted when the JVM exits.
			File file = File.createTempFile("diensgrade", ".html");
			file.deleteOnExit();
			writeExport(file, vorschlaege);
			Desktop.getDesktop().open(file);
		}
		catch (Exception ex)
		{
			// Any failure, from the dialog through writing or opening the file, is only logged,
			// and no report is shown.
			Log.getRootLogger().log(2L, ex);
		}
	}

	/**
	 * Queries members with three conditions: no exit date, no date of death, and deleted not true.
	 * If an exclude list of type dienstgrad exists, its members are then removed from the result.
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
		ExcludeList exl = em.getByCondition(ExcludeList.class, "type='dienstgrad'", Integer.MAX_VALUE);
		if (exl != null)
		{
			mitglieder.removeAll(exl.getMitglieder().getValue());
		}
		em.closeTransaction();
		return mitglieder;
	}

	/**
	 * Loads every rank with an empty condition, then drops the ones flagged deleted in memory
	 * after the transaction is closed.
	 */
	private List<Dienstgrad> getDienstgrade() throws PersistenceException
	{
		EntityManager em = EntityManager.getDefaultEntityManager();
		em.startTransaction();
		List<Dienstgrad> dienstgrade = em.getByConditionAsList(Dienstgrad.class, "", Integer.MAX_VALUE);
		em.closeTransaction();
		Utilities.filterDeleted(dienstgrade);
		return dienstgrade;
	}
	
	/**
	 * Writes a UTF-8 HTML page with a title, the reference date in the locale's medium date format
	 * and two explanatory paragraphs. After that comes one H2 heading per rank, followed by the
	 * names of its proposed members, one per line. Rank and member names pass through escapeHtml,
	 * so a '<' or '&' in a name is not read as markup.
	 */
	protected void writeExport(File file, Map<Dienstgrad, List<Mitglied>> vorschlaege) throws IOException
	{
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		writer.write("<!DOCTYPE html>");
		writer.write("<html>");
		writer.write("<head>");
		writer.write("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\">");
		writer.write("</head>");
		writer.write("<body>");
		writer.write("<h1>");
		writer.write("Dienstgrad- und Ehrungsvorschläge");
		writer.write("</h1>");
		writer.write("<p>");
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		writer.write("Stichtag: " + df.format(stichtag));
		writer.write("</p>");
		writer.write("Die Vorschläge für die Verleihung von Dienstgraden erfolgen gemäß den hinterlegten Vorschriften (siehe Einstellungen). Es findet keine Prüfung hinsichtlich der maximal erlaubten \u202dMitglieder für einen Dienstgrad statt.");
		writer.write("<p>Anmerkung:\u202d \u202cDie Vorschläge erfolgen aufgrund der minimalen Voraussetzungen und erfordern keineswegs zwangsläufig eine Beförderung zum genannten Dienstgrad.\u202d \u202cBei der Vergabe der Dienstgrade sollte auch das persönliche Engagement des Mitgliedes berücksichtigt werden.");
		// HashMap keys have no stable order, so the ranks are copied and sorted by their natural
		// ordering to give the report a fixed sequence.
		List<Dienstgrad> dienstgrade = new ArrayList<Dienstgrad>(vorschlaege.keySet());
		Collections.sort(dienstgrade);
		for (Dienstgrad dg : dienstgrade)
		{
			writer.write("<H2>");
			writer.write(escapeHtml(dg.getName().getValue()));
			writer.write("</H2>");
			List<Mitglied> mitglieder = vorschlaege.get(dg);
			for (Mitglied m : mitglieder)
			{
				writer.write(escapeHtml(m.getName()));
				writer.write("<BR>");
			}
		}
		writer.write("</body>");
		writer.write("</html>");
		writer.close();
	}

	// Masks characters with special meaning in HTML
	private static String escapeHtml(String text)
	{
		// Null passes through unchanged. '&' is replaced first so the entities added for '<' and
		// '>' are not escaped again, e.g. "a<b" becomes "a&lt;b".
		if (text == null)
			return text;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
