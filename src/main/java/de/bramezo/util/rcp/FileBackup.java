package de.bramezo.util.rcp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a file or directory into a backup directory, as one rotation of backups: at most one
 * backup per period, and only the newest ones kept. A rotation's files are named
 * <code>&lt;source&gt;_&lt;period&gt;_&lt;yyyyMMdd_HHmmss_SSS&gt;.zip</code>, so several rotations
 * can share one directory.
 */
public class FileBackup
{
	private static final String STAMP = "yyyyMMdd_HHmmss_SSS";

	private final File dir;

	private final int period;

	private final int keep;

	/**
	 * @param dir    the backup directory, made if missing
	 * @param period a Calendar field (e.g. Calendar.WEEK_OF_YEAR, 3: one backup a week), or -1 for
	 *               a backup on every call
	 * @param keep   how many backups of this rotation are kept
	 */
	public FileBackup(File dir, int period, int keep)
	{
		this.dir = dir;
		this.period = period;
		this.keep = keep;
	}

	/**
	 * Backs src up if this rotation's newest backup is at least one period old, or always with
	 * force; then deletes the rotation's oldest backups beyond keep.
	 */
	public void backup(File src, boolean force) throws IOException
	{
		dir.mkdirs();
		String prefix = src.getName() + "_" + period + "_";
		List<String> names = getBackups(prefix);
		Calendar now = Calendar.getInstance();
		if (!force && period >= 0 && !names.isEmpty())
		{
			String last = names.get(names.size() - 1);
			try
			{
				Calendar due = Calendar.getInstance();
				due.setTime(new SimpleDateFormat(STAMP).parse(last.substring(prefix.length(), last.length() - 4)));
				due.add(period, 1);
				if (now.before(due))
				{
					return;
				}
			}
			catch (ParseException ex)
			{
				// A name that does not parse does not hold the backup back.
			}
		}
		File target = new File(dir, prefix + new SimpleDateFormat(STAMP).format(now.getTime()) + ".zip");
		while (target.exists())
		{
			// Two backups within one millisecond.
			now.add(Calendar.MILLISECOND, 1);
			target = new File(dir, prefix + new SimpleDateFormat(STAMP).format(now.getTime()) + ".zip");
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target)))
		{
			add(zip, src, src.getName());
		}
		names = getBackups(prefix);
		for (int i = 0; i < names.size() - keep; i++)
		{
			new File(dir, names.get(i)).delete();
		}
	}

	/**
	 * The names of the rotation's backups, oldest first.
	 */
	private List<String> getBackups(String prefix)
	{
		List<String> names = new ArrayList<String>();
		String[] all = dir.list();
		if (all != null)
		{
			for (String name : all)
			{
				if (name.startsWith(prefix) && name.endsWith(".zip"))
				{
					names.add(name);
				}
			}
		}
		Collections.sort(names);
		return names;
	}

	private void add(ZipOutputStream zip, File file, String entryName) throws IOException
	{
		if (file.isDirectory())
		{
			zip.putNextEntry(new ZipEntry(entryName + "/"));
			zip.closeEntry();
			for (File child : file.listFiles())
			{
				add(zip, child, entryName + "/" + child.getName());
			}
		}
		else
		{
			zip.putNextEntry(new ZipEntry(entryName));
			try (InputStream in = new FileInputStream(file))
			{
				in.transferTo(zip);
			}
			zip.closeEntry();
		}
	}
}
