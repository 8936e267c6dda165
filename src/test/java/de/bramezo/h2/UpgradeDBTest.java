/*
 * Checks how UpgradeDB treats a database folder: a database written by an older H2 jar, a folder
 * that does not exist yet, and a folder holding only other files; a last test checks
 * JarClassLoader. In the first test the old database is made in a child JVM, UpgradeDB converts
 * it, and the test reads the row back through the test's own H2 driver. Every upgrade test reads
 * the h2.version file that the upgrade leaves beside the database.
 */
package de.bramezo.h2;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

public class UpgradeDBTest
{
	/**
	 * Reads the whole marker file as UTF-8; since the tests compare it with assertEquals, the file
	 * must hold the version text and nothing else, not even a line break.
	 */
	private static String version(File dir) throws Exception
	{
		return new String(Files.readAllBytes(new File(dir, "h2.version").toPath()), "UTF-8");
	}

	@Test
	public void convertsAnOldDatabaseAndKeepsItsData() throws Exception
	{
		File dir = Files.createTempDirectory("olddb").toFile();
		String path = new File(dir, "db").getPath();
		String oldJar = new File(getClass().getResource("/h2-1.4.191.1.jar").toURI()).getPath();
		// The old jar runs in its own JVM so its driver classes never meet the H2 classes on the
		// test's class path; Shell runs the -sql statements and exits.
		Process p = new ProcessBuilder("java", "-cp", oldJar, "org.h2.tools.Shell", "-url", "jdbc:h2:" + path,
				"-user", "sa", "-password", "pw", "-sql", "CREATE TABLE MITGLIED(NAME VARCHAR(20)); INSERT INTO MITGLIED VALUES('Huber')")
				.inheritIO().start();
		// Exit code 0 means the table and its row were written, so the upgrade below has data to
		// convert.
		assertEquals(0, p.waitFor());

		new UpgradeDB(path, "sa", "pw", null).upgrade();

		assertEquals("2.0.206", version(dir));
		try(Connection con = DriverManager.getConnection("jdbc:h2:" + path, "sa", "pw");
			ResultSet rs = con.createStatement().executeQuery("SELECT NAME FROM MITGLIED"))
		{
			assertTrue(rs.next());
			assertEquals("Huber", rs.getString(1));
		}
	}

	@Test
	public void newFolderOnlyGetsTheVersion() throws Exception
	{
		// The "database" folder is not created here, so upgrade() must create it itself.
		File dir = new File(Files.createTempDirectory("newdb").toFile(), "database");
		new UpgradeDB(new File(dir, "db").getPath(), "sa", "", null).upgrade();
		assertEquals("2.0.206", version(dir));
		// The only file left is the version marker, so upgrading an empty folder creates no
		// database files.
		assertEquals(1, dir.listFiles().length);
	}

	@Test
	public void aFolderWithoutDatabaseKeepsItsFiles() throws Exception
	{
		File dir = Files.createTempDirectory("shared").toFile();
		File notes = new File(dir, "notes.txt");
		Files.write(notes.toPath(), new byte[0]);
		new UpgradeDB(new File(dir, "db").getPath(), "sa", "", null).upgrade();
		assertTrue(notes.exists());
		assertEquals("2.0.206", version(dir));
	}

	@Test
	public void theJarLoaderGivesALoadedClassAgain() throws Exception
	{
		JarClassLoader loader = new JarClassLoader(new File(getClass().getResource("/h2-1.4.191.1.jar").toURI()));
		// The second call must return the same Class object, because defining a class of the same
		// name twice in one loader throws a LinkageError.
		assertSame(loader.loadClass("org.h2.Driver"), loader.loadClass("org.h2.Driver"));
	}
}
