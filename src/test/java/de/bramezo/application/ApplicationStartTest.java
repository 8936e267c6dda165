/*
 * Runs the application start several times against an H2 database in a temporary folder, each time
 * with a fresh ConfigurationFactory. setUp makes every test begin as a first start: it removes the
 * update settings, empties config/application.config and writes config/db.properties with the URL
 * and credentials. tearDown deletes that file and restores the factory. The tests check table
 * creation and a stable system identifier, the change to a newPassword entry in the properties,
 * and the runtime updates that run at start.
 */
package de.bramezo.application;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.opa.EntityManager;
import de.bramezo.replication.Replicateable;
import de.bramezo.update.RuntimeUpdate;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.dienst.Dienst;
import de.bramezo.verein.objects.Status;

/**
 * The start of the program on a database in a temporary folder, named by config/db.properties of
 * the working directory.
 */
public class ApplicationStartTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A relative path: the file in the working directory that the application reads, rewritten by
	 * each test and deleted afterwards.
	 */
	private final File dbProperties = new File("config/db.properties");

	private ConfigurationFactory factory;

	private String url;

	@Before
	public void setUp() throws Exception
	{
		// Saved so that tearDown can put back the singleton that start() replaces.
		factory = ConfigurationFactory.getInstance();
		// the first start of an installation
		new File("update/update.settings").delete();
		// The folder can only be deleted after its file, because delete fails on a directory that
		// is not empty.
		new File("update").delete();
		File appConfig = new File("config/application.config");
		appConfig.getParentFile().mkdirs();
		// An empty application configuration holds no system identifier, so the start has to
		// create one.
		Files.write(appConfig.toPath(), new byte[0]);
		// The database lies inside the temporary folder, so each test starts with an empty
		// database.
		url = "jdbc:h2:" + new File(folder.getRoot(), "db").getAbsolutePath();
		Properties props = new Properties();
		props.setProperty("databaseURL", url);
		props.setProperty("databaseUsername", "sa");
		props.setProperty("databasePassword", "");
		store(props);
	}

	@After
	public void tearDown()
	{
		dbProperties.delete();
		ConfigurationFactory.setInstance(factory);
	}

	private void store(Properties props) throws Exception
	{
		try(OutputStream out = new FileOutputStream(dbProperties))
		{
			props.store(out, null);
		}
	}

	private Properties load() throws Exception
	{
		Properties props = new Properties();
		try(InputStream in = new FileInputStream(dbProperties))
		{
			props.load(in);
		}
		return props;
	}

	/**
	 * A start as in a new process, which reads its configurations anew.
	 */
	private EntityManager start()
	{
		ConfigurationFactory.setInstance(new ConfigurationFactory());
		new Application().run();
		return Application.getEntityManager();
	}

	private static String systemIdentifier()
	{
		return ConfigurationFactory.getApplicationConfiguration().getString(Application.SYSTEM_IDENTIFIER);
	}

	private static Date date(int year, int month, int day, int hour, int minute)
	{
		// GregorianCalendar counts months from zero, so a month of 3 becomes index 2, March; hour
		// and minute let the tests tell a time of day from midnight.
		return new GregorianCalendar(year, month - 1, day, hour, minute).getTime();
	}

	private static void store(EntityManager em, Object... objects) throws Exception
	{
		// All objects are stored in one transaction.
		em.startTransaction();
		for(Object obj : objects)
		{
			em.store(obj);
		}
		em.closeTransaction();
	}

	@Test
	public void aNewDatabaseGetsItsTablesAndIdentifierAndANewPassword() throws Exception
	{
		EntityManager em = start();
		String ident = systemIdentifier();
		assertNotNull(ident);
		em.startTransaction();
		// All four tables of the PUBLIC schema must exist after the first start.
		ResultSet result = em.getConnection().createStatement().executeQuery(
				"SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME IN ('MITGLIED', 'USERS', 'EXPORT', 'PROPERTY')");
		result.next();
		assertEquals(4, result.getInt(1));
		// The query only has to run; it throws if PROPERTY lacks these columns.
		em.getConnection().createStatement().executeQuery("SELECT pkey, pvalue FROM PROPERTY");
		em.closeTransaction();
		Mitglied m = new Mitglied();
		m.getVorname().setValue("Anna");
		store(em, m);

		// A second start on the same database must keep the identifier and the stored member.
		em = start();
		assertEquals(ident, systemIdentifier());
		assertNotNull(em.getByPrimaryKey(Mitglied.class, m.getId()));

		Properties props = load();
		// A newPassword entry asks the start to change the database password; afterwards the entry
		// is gone and databasePassword holds the new value.
		props.setProperty("newPassword", "geheim");
		store(props);
		start();
		props = load();
		assertNull(props.getProperty("newPassword"));
		assertEquals("geheim", props.getProperty("databasePassword"));
		// The old credentials must now be refused; reaching fail means they still connect.
		try(Connection con = DriverManager.getConnection(url, "sa", ""))
		{
			fail("the old password still opens the database");
		}
		catch (SQLException expected)
		{
		}
		// The next start logs in with the stored new password and must still see the data.
		em = start();
		assertEquals("Anna", em.getByPrimaryKey(Mitglied.class, m.getId()).getVorname().getValue());
		assertEquals(ident, systemIdentifier());
	}

	@Test
	public void aNewPasswordWithoutUserNameIsSetForTheUserLoggedIn() throws Exception
	{
		start();
		Properties props = load();
		// Without databaseUsername the change must apply to the user the start logged in as, which
		// the connection with the new password then proves.
		props.remove("databaseUsername");
		props.setProperty("newPassword", "geheim");
		store(props);
		start();
		assertEquals("geheim", load().getProperty("databasePassword"));
		DriverManager.getConnection(url, "sa", "geheim").close();
	}

	@Test
	public void runtimeUpdatesRunAtStartEachGuardedByItsOwnSql() throws Exception
	{
		EntityManager em = start();
		Status aktiv = new Status();
		Dienst dienst = new Dienst();
		dienst.getDatum().setValue(date(2024, 3, 1, 19, 30));
		store(em, aktiv, dienst);
		// Resetting the flag shows whether the next start runs the updates.
		RuntimeUpdate.finished = false;

		em = start();
		assertTrue(RuntimeUpdate.finished);
		// The update cut the time off the duty's date, which leaves midnight of the same day.
		assertEquals(date(2024, 3, 1, 0, 0), em.getByPrimaryKey(Dienst.class, dienst.getId()).getDatum().getValue());
		// Exactly one Replicateable row was created for the stored Status.
		assertEquals(1, em.getByConditionAsList(Replicateable.class, "primaryKey='" + aktiv.getId() + "'").size());

		// with Replicateable rows there the second update is skipped; the first one runs while a
		// duty has a time of day
		Status passiv = new Status();
		dienst.getDatum().setValue(date(2024, 3, 1, 8, 15));
		store(em, passiv, dienst);
		em = start();
		assertEquals(date(2024, 3, 1, 0, 0), em.getByPrimaryKey(Dienst.class, dienst.getId()).getDatum().getValue());
		// A count of one for the Status type shows that the second Status got no row.
		assertEquals(1, em.getByConditionAsList(Replicateable.class, "type='" + Status.class.getName() + "'").size());
	}
}
