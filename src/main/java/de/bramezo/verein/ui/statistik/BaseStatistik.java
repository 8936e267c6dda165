package de.bramezo.verein.ui.statistik;

import de.bramezo.log.Log;
import de.bramezo.util.DateTimeUtilities;
import de.bramezo.util.rcp.RCPUtilities;
import de.bramezo.verein.Mitglied;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * Fills an HTML template of the class path (placeholders ##KEY** and ${KEY}) into a temp file,
 * with sorttable.js and the charts beside it, and opens it. The subclasses gather their data in
 * init() before they call save().
 */
public abstract class BaseStatistik
{
	private static final Log LOG = Log.getLogger(BaseStatistik.class);

	protected String vorlage;
	protected File targetFile;
	private Map<JFreeChart, String> charts = new LinkedHashMap<JFreeChart, String>();

	public BaseStatistik(String vorlage)
	{
		this.vorlage = vorlage;
	}

	protected abstract void init() throws Exception;

	/**
	 * Writes the filled template to a temp file stat*.html. All ##KEY** are replaced before any
	 * ${KEY}; a keyword whose substitution fails is logged and left out.
	 */
	public void save() throws Exception
	{
		InputStream in = BaseStatistik.class.getResourceAsStream(vorlage);
		String content = new String(RCPUtilities.readAll(in), "UTF-8");
		in.close();
		targetFile = File.createTempFile("stat", ".html");
		targetFile.deleteOnExit();
		// The page refers to sorttable.js by a relative path.
		File js = new File(targetFile.getParentFile(), "sorttable.js");
		in = BaseStatistik.class.getResourceAsStream("/javascript/sorttable.js");
		OutputStream out = new FileOutputStream(js);
		RCPUtilities.copy(in, out);
		in.close();
		out.close();
		js.deleteOnExit();
		out = new FileOutputStream(targetFile);
		content = substitute(content, "##", "**", out);
		content = substitute(content, "${", "}", out);
		out.write(content.getBytes("UTF-8"));
		out.close();
		for(Map.Entry<JFreeChart, String> chart : charts.entrySet())
		{
			File file = new File(targetFile.getParentFile(), chart.getValue());
			file.deleteOnExit();
			ChartUtilities.saveChartAsJPEG(file, 0.95f, chart.getKey(), 1024, 600);
		}
	}

	/**
	 * Writes the content up to the last keyword of the given form, substituted, and returns the
	 * rest.
	 */
	private String substitute(String content, String start, String end, OutputStream out) throws IOException
	{
		int pos;
		while((pos = content.indexOf(start)) >= 0)
		{
			out.write(content.substring(0, pos).getBytes("UTF-8"));
			int endPos = content.indexOf(end, pos);
			String keyword = content.substring(pos + start.length(), endPos);
			content = content.substring(endPos + end.length());
			try
			{
				out.write(getKeywordSubstitution(keyword).getBytes("UTF-8"));
			}
			catch(Exception e)
			{
				LOG.error("Keyword " + keyword, e);
			}
		}
		return content;
	}

	/**
	 * Opens the written page with the desktop's browser.
	 */
	public void show() throws Exception
	{
		Desktop.getDesktop().open(targetFile);
	}

	/**
	 * BACKGROUND gives the page colour; any other keyword an empty text.
	 */
	protected String getKeywordSubstitution(String keyword) throws Exception
	{
		if("BACKGROUND".equalsIgnoreCase(keyword))
			return "#EEEEFF";
		return "";
	}

	/**
	 * The chart is written on save() beside the page under the given name (1024x600 JPEG).
	 */
	protected void addChart(JFreeChart chart, String fileName)
	{
		charts.put(chart, fileName);
	}

	/**
	 * The age at the given date; -1 without a birth date.
	 */
	protected int getAge(Mitglied m, Date today)
	{
		Date geb = m.getGeburtsdatum().getValue();
		if(geb == null)
			return -1;
		return DateTimeUtilities.getYearDifference(today, geb);
	}
}
