/*
 * Checks FileBackup against a temporary folder holding a one-byte database file. It covers how
 * many zip archives survive repeated backups, the path the file gets inside the zip, and how a
 * weekly rotation and a plain rotation share one backup folder.
 */
package de.bramezo.util.rcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileBackupTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File makeDatabase() throws Exception
	{
		File db = tmp.newFolder("database");
		FileOutputStream out = new FileOutputStream(new File(db, "db.mv.db"));
		out.write(42);
		out.close();
		return db;
	}

	@Test
	public void keepsTheNumberOfBackupsItIsGiven() throws Exception
	{
		File db = makeDatabase();
		File dir = new File(tmp.getRoot(), "backup");
		for (int i = 0; i < 5; i++)
		{
			// Five backups with a limit of 3 leave three archives, so the extra ones are removed.
			new FileBackup(dir, -1, 3).backup(db, false);
		}
		File[] zips = dir.listFiles();
		assertEquals(3, zips.length);
		try (ZipFile zip = new ZipFile(zips[0]))
		{
			// Inside the zip the database folder's own name is kept as the entry's prefix.
			assertNotNull(zip.getEntry("database/db.mv.db"));
		}
	}

	@Test
	public void weeklyRotationMakesOneBackupAWeekBesideTheOtherRotation() throws Exception
	{
		File db = makeDatabase();
		File dir = new File(tmp.getRoot(), "backup");
		// As Application.backupDB at two starts.
		for (int i = 0; i < 2; i++)
		{
			new FileBackup(dir, Calendar.WEEK_OF_YEAR, 52).backup(db, false);
			new FileBackup(dir, -1, 10).backup(db, false);
		}
		// The weekly rotation adds one archive within the same week and the plain one adds two,
		// three in all.
		assertEquals(3, dir.listFiles().length);
	}
}
