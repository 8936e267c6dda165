/*
 * Renders an HTML statistics page from a UTF-8 template by replacing "##name**" and "${name}"
 * markers with text from getKeywordSubstitution, which subclasses extend. getUnknownKeywords scans
 * the template and returns the names nothing resolves, so a caller can collect values for them.
 * save takes those values, calls the subclass's init to load data, and writes the filled page to a
 * temp file next to a copied sorttable.js. It also saves every chart registered through addChart
 * as a JPEG in the same folder. The isGettingUnknown flag tells substitutions which of the two
 * passes is running.
 */
package de.bramezo.verein.rcp.service.statistik;

import de.bramezo.log.Log;
import de.bramezo.trizia.ExtensionManager;
import de.bramezo.trizia.Plugin;
import de.bramezo.util.DateTimeUtilities;
import de.bramezo.util.RemoteException;
import de.bramezo.util.rcp.RCPUtilities;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.rcp.service.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

public abstract class BaseStatistik
{
	private static final Log LOG = Log.getLogger(BaseStatistik.class);

	protected String vorlage;
	protected File targetFile;
	/**
	 * Holds user-supplied values for keywords that no subclass resolves. It is set by save or
	 * setUnknownKeywords and read by getKeywordSubstitution.
	 */
	private Map<String, String> unknownKeywords = new HashMap<String, String>();
	/**
	 * Maps each chart to the file name it is saved under, in the folder of the page.
	 */
	protected Map charts = new HashMap<JFreeChart, String>();
	private boolean isGettingUnknown;

	public BaseStatistik(String vorlage)
	{
		this.vorlage = vorlage;
	}

	/**
	 * Reads the template named by vorlage from the plugin's resources. Subclasses may override
	 * this to build the template in code instead.
	 */
	protected String loadContent() throws IOException
	{
		Plugin plugin = ExtensionManager.getPlugin(Constants.PLUGIN_ID);
		InputStream in = plugin.getResource(vorlage).openStream();
		byte b[] = RCPUtilities.readAll(in);
		in.close();
		return new String(b, "UTF-8");
	}

	public List<String> getUnknownKeywords() throws IOException
	{
		isGettingUnknown = true;
		String content = loadContent();
		List<String> unknownKeywords = new ArrayList<String>();
		int pos;
		// Every "##…**" marker is handled before any "${…}" marker. Each loop cuts the text it has
		// consumed off the front of content.
		while((pos = content.indexOf("##")) >= 0)
		{
			int end = content.indexOf("**", pos);
			String keyword = content.substring(pos + 2, end);
			content = content.substring(end + 2);
			try
			{
				String text = getKeywordSubstitution(keyword);
				// A null result means nothing resolves the keyword. In this pass the base method
				// returns null rather than "", which makes this check work. If a substitution
				// throws, the error is only logged and the keyword is not listed.
				if (text == null)
					unknownKeywords.add(keyword);
			}
			catch (Exception e)
			{
				LOG.error("", e);
			}
		}
		while((pos = content.indexOf("${")) >= 0)
		{
			int end = content.indexOf("}", pos);
			String keyword = content.substring(pos + 2, end);
			content = content.substring(end + 1);
			try
			{
				String text = getKeywordSubstitution(keyword);
				if (text == null)
					unknownKeywords.add(keyword);
			}
			catch (Exception e)
			{
				LOG.error("", e);
			}
		}
		// The flag is cleared so that later calls get "" for missing values.
		isGettingUnknown = false;
		return unknownKeywords;
	}

	public File save(Map<String,String> unknownKeywords) throws IOException
	{
		this.unknownKeywords = unknownKeywords;
		try
		{
			init();
		}
		catch (RemoteException e1)
		{
			throw new IOException("", e1);
		}
		String content = loadContent();
		targetFile = File.createTempFile("stat", ".html");
		targetFile.deleteOnExit();
		// sorttable.js is copied into the directory of the page. The page and the script are both
		// deleted when the JVM exits.
		File js = new File(targetFile.getParentFile(), "sorttable.js");
		InputStream in = BaseStatistik.class.getResourceAsStream("/javascript/sorttable.js");
		OutputStream out = new FileOutputStream(js);
		RCPUtilities.copy(in, out);
		in.close();
		out.close();
		js.deleteOnExit();
		out = new FileOutputStream(targetFile);
		int pos;
		while((pos = content.indexOf("##")) >= 0)
		{
			// Text before a marker is copied unchanged. Text after the last marker is written once
			// both loops are done.
			out.write(content.substring(0, pos).getBytes("UTF-8"));
			int end = content.indexOf("**", pos);
			String keyword = content.substring(pos + 2, end);
			content = content.substring(end + 2);
			try
			{
				String text = getKeywordSubstitution(keyword);
				// If a substitution throws, the error is logged and nothing is written for that
				// marker, so the marker simply disappears from the output.
				out.write(text.getBytes("UTF-8"));
			}
			catch (Exception e)
			{
				LOG.error("", e);
			}
		}
		while((pos = content.indexOf("${")) >= 0)
		{
			out.write(content.substring(0, pos).getBytes("UTF-8"));
			int end = content.indexOf("}", pos);
			String keyword = content.substring(pos + 2, end);
			content = content.substring(end + 1);
			try
			{
				String text = getKeywordSubstitution(keyword);
				out.write(text.getBytes("UTF-8"));
			}
			catch (Exception e)
			{
				LOG.error("", e);
			}
		}
		out.write(content.getBytes("UTF-8"));
		out.close();
		// Charts are written after the page, each at 1024×600 with JPEG quality 0.95, under the
		// name passed to addChart.
		Iterator enumer = charts.keySet().iterator();
		while(enumer.hasNext())
		{
			JFreeChart chart = (JFreeChart) enumer.next();
			String name = (String) charts.get(chart);
			ChartUtilities.saveChartAsJPEG(new File(targetFile.getParentFile(), name), 0.95f, chart, 1024, 600);
		}
		return targetFile;
	}

	protected abstract void init() throws RemoteException;

	protected String getKeywordSubstitution(String keyword) throws Exception
	{
		String string = null;
		
		// BACKGROUND always maps to a fixed colour. Any other keyword is looked up in the
		// user-supplied values. A missing value gives null in the scan pass and "" during save, so
		// the output never contains "null".
		if("BACKGROUND".equalsIgnoreCase(keyword))
		{
			string = "#EEEEFF";
		}
		else
		{
			string = unknownKeywords.get(keyword);
		}
		if(isGettingUnknown)
			return string;
		return string != null ? string : "";
	}

	protected void addChart(JFreeChart chart, String name)
	{
		charts.put(chart, name);
	}

	/**
	 * Returns -1 when no birth date is set. Otherwise it returns the year difference computed by
	 * DateTimeUtilities.
	 */
	protected int getAge(Mitglied m, Date today)
	{
		Date geb = m.getGeburtsdatum().getValue();
		if(geb == null)
			return -1;
		return DateTimeUtilities.getYearDifference(today, geb);
	}

	public void setUnknownKeywords(Map<String, String> unknownKeywords)
	{
		this.unknownKeywords = unknownKeywords;
	}

	public boolean isGettingUnknown()
	{
		return isGettingUnknown;
	}
}
