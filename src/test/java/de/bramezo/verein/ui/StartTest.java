/*
 * Starts the club program in a child JVM whose main class is Answering. The child writes lines
 * "window: …" and "dialog: …" to one output file per start, waitFor polls that file, and a line on
 * the child's standard input quits it. Installations live in folders under the TemporaryFolder.
 * The database upkeep test instead works on config/db.properties and database/ in the working
 * directory, which tearDown removes together with every started process. open repeats the database
 * opening of Application.run() with the given properties; assertEnded reads a member back, closes
 * the database and checks the head of its file. The static ConfigurationFactory is taken when the
 * test object is made and restored after each test, because open replaces it.
 */
package de.bramezo.verein.ui;

import static org.junit.Assert.*;

import de.bramezo.authentication.SessionManager;
import de.bramezo.authentication.rcp.RemoteLogin;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.remotecall.RemoteCall;
import de.bramezo.trizia.Trizia;
import de.bramezo.trizia.ui.WorkbenchWindow;
import de.bramezo.verein.Mitglied;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start of the club program: full starts from the launcher in a child JVM on an installation
 * in a temporary folder (needs a display, xvfb-run, and no other instance of the program on the
 * machine: its lock port 44444), and the database upkeep of config/db.properties in the working
 * directory.
 */
public class StartTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every process that start made; tearDown destroys each one and waits for its end.
	 */
	private final List<Process> processes = new ArrayList<Process>();

	/**
	 * The operating system's user. The tests expect the new installation's administrator, and the
	 * user of its session, to have this name.
	 */
	private final String user = System.getProperty("user.name");

	/**
	 * Taken when JUnit makes the test object, before any test replaces the instance.
	 */
	private final ConfigurationFactory factory = ConfigurationFactory.getInstance();

	/**
	 * The launcher in the child JVM, with a user who answers each question "no", each message
	 * "OK", reports what he sees and closes the main window, as the quit action does, when told so
	 * on the standard input.
	 */
	public static class Answering
	{
		/**
		 * Set by answer on the first showing main window; the quit thread calls exit on it.
		 */
		private static volatile WorkbenchWindow window;

		public static void main(String[] args) throws Exception
		{
			Set<Window> seen = new HashSet<Window>();
			// Runs answer on the event thread every 200 ms. Only an exception ends the loop, and
			// the thread is a daemon, so it does not keep the JVM alive.
			Thread look = new Thread(() ->
			{
				try
				{
					while (true)
					{
						SwingUtilities.invokeAndWait(() -> answer(seen));
						Thread.sleep(200);
					}
				}
				catch (Exception ex)
				{
				}
			});
			look.setDaemon(true);
			look.start();
			// Blocks until a line, the end of input or an error on the standard input; any of
			// these leads to exit on the main window.
			Thread quit = new Thread(() ->
			{
				try
				{
					new BufferedReader(new InputStreamReader(System.in)).readLine();
				}
				catch (Exception ex)
				{
				}
				SwingUtilities.invokeLater(() -> window.exit());
			});
			quit.setDaemon(true);
			quit.start();
			// Runs the real launcher with the given arguments on the main thread.
			Trizia.main(args);
		}

		/**
		 * Handles each showing window once, via seen. The line for a main window carries its title
		 * and the interactive user's name.
		 */
		private static void answer(Set<Window> seen)
		{
			for (Window w : Window.getWindows())
			{
				if (!w.isShowing() || seen.contains(w))
					continue;
				if (w instanceof WorkbenchWindow)
				{
					seen.add(w);
					window = (WorkbenchWindow) w;
					System.out.println("window: " + ((WorkbenchWindow) w).getTitle() + ", user " + SessionManager.getInstance().getInteractiveUser().getUsername().getValue());
				}
				// Only the content panes of JDialogs are searched, so option panes in other kinds
				// of windows are ignored.
				JOptionPane pane = w instanceof JDialog ? find(((JDialog) w).getContentPane()) : null;
				if (pane != null)
				{
					seen.add(w);
					System.out.println("dialog: " + pane.getMessage());
					// Setting the value closes a dialog made by JOptionPane. A yes/no question
					// gets NO, and every other option pane gets OK.
					pane.setValue(pane.getOptionType() == JOptionPane.YES_NO_OPTION ? JOptionPane.NO_OPTION : JOptionPane.OK_OPTION);
				}
			}
		}

		/**
		 * Depth-first search that returns the first JOptionPane among the children, or null.
		 */
		private static JOptionPane find(Container parent)
		{
			for (Component c : parent.getComponents())
			{
				JOptionPane pane = c instanceof JOptionPane ? (JOptionPane) c : c instanceof Container ? find((Container) c) : null;
				if (pane != null)
					return pane;
			}
			return null;
		}
	}

	@After
	public void tearDown() throws Exception
	{
		for (Process p : processes)
			p.destroyForcibly().waitFor();
		// Removes what the database test leaves in the working directory.
		new File("config/db.properties").delete();
		delete(new File("database"));
		ConfigurationFactory.setInstance(factory);
	}

	/**
	 * Starts the program in the installation folder (made as dist/ ships it, the first time).
	 */
	private Process start(String folder, String name, String... args) throws Exception
	{
		// createNewFile leaves an existing file alone, so an application.config that a test wrote
		// first, with its initialPassword, stays.
		File dir = new File(tmp.getRoot(), folder);
		new File(dir, "config").mkdirs();
		new File(dir, "config/application.config").createNewFile();
		// The same classpath as this JVM, with Answering as the main class and the given arguments
		// appended.
		List<String> command = new ArrayList<String>(List.of("java", "-cp", System.getProperty("java.class.path"), Answering.class.getName()));
		command.addAll(List.of(args));
		// Error output is merged into standard output, and both go to the file named name under
		// the root, where waitFor reads them.
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), name)).start();
		processes.add(p);
		return p;
	}

	/**
	 * The output of the start so far, once it holds the text.
	 */
	private String waitFor(Process p, String name, String text) throws Exception
	{
		String out = "";
		// Up to 600 reads 100 ms apart, about 60 s. It stops once the text is there or the process
		// has died; i == 0 makes sure a process that already ended is read once.
		for (int i = 0; i < 600 && !out.contains(text) && (i == 0 || p.isAlive()); i++)
		{
			Thread.sleep(100);
			out = new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), "UTF-8");
		}
		assertTrue(out, out.contains(text));
		return out;
	}

	private static void quit(Process p) throws Exception
	{
		// Any line makes the child exit; the text itself does not matter.
		p.getOutputStream().write("quit\n".getBytes());
		p.getOutputStream().flush();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}

	@Test
	public void aNewInstallationAsksMakesItsAdministratorAndRunsOnceAtATime() throws Exception
	{
		// the administrator's password as the installation sets it
		File settings = new File(tmp.getRoot(), "verein/config/application.config");
		settings.getParentFile().mkdirs();
		Files.write(settings.toPath(), "initialPassword=geheim\n".getBytes());
		Process first = start("verein", "first");
		String out = waitFor(first, "first", "window: ");
		// The first start asks the remote login question, which Answering answers with no.
		assertTrue(out, out.contains("dialog: " + Localize.getString("remoteLoginQuestion.text")));
		assertTrue(out, out.contains("window: Verein, user " + user));
		assertTrue(new File(tmp.getRoot(), "verein/database/db.mv.db").exists());
		// Calls the child's RemoteLogin on localhost, port 2507, with the password from
		// initialPassword; any non-null answer counts as logged in.
		RemoteLogin login = new RemoteCall("localhost", 2507, RemoteLogin.class.getName()).createProxy(RemoteLogin.class);
		assertNotNull(login.login(user, "geheim".toCharArray()));

		// A second start in the same installation while the first still runs.
		Process second = start("verein", "second");
		assertTrue(second.waitFor(60, TimeUnit.SECONDS));
		// A process's exit status reads as an unsigned byte, so -99 arrives as -99 & 0xff, which
		// is 157.
		assertEquals(-99 & 0xff, second.exitValue());
		assertTrue(waitFor(second, "second", "dialog: Anwendung bereits gestartet. Bitte erst beenden.").indexOf("window: ") < 0);
		quit(first);

		// After the first run, a start of the same installation asks nothing.
		Process again = start("verein", "again");
		out = waitFor(again, "again", "window: ");
		assertFalse(out, out.contains("dialog: "));
		assertTrue(out, out.contains("window: Verein, user " + user));
		quit(again);
	}

	@Test
	public void theServerListensOnTheGivenPortFromThenOnUnlessItIsNotToStart() throws Exception
	{
		// A free port, found by binding port 0 and closing the socket again.
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		Process p = start("verein", "commPort", "-commPort", "" + port);
		waitFor(p, "commPort", "window: ");
		// The connection succeeds only if something listens on the port; otherwise Socket throws
		// ConnectException.
		new Socket("localhost", port).close();
		quit(p);

		p = start("verein", "noServer", "-startServer", "false");
		waitFor(p, "noServer", "window: ");
		try
		{
			new Socket("localhost", port).close();
			fail("a server listens");
		}
		catch (ConnectException expected)
		{
		}
		quit(p);
		// the end of a program without server
		new Application().exit();

		// Started without arguments; it still listens on the port from the first start.
		p = start("verein", "saved");
		waitFor(p, "saved", "window: ");
		new Socket("localhost", port).close();
		quit(p);
	}

	/**
	 * A start up to its database, as Application.run() opens it, with the settings given.
	 */
	private static EntityManager open(Properties props) throws Exception
	{
		// The path is relative to the working directory, where the opening reads it.
		try (OutputStream out = new FileOutputStream("config/db.properties"))
		{
			props.store(out, null);
		}
		ConfigurationFactory.setInstance(new ConfigurationFactory());
		ConfigurationFactory.getInstance().init(StartTest.class.getResource("/config/base.config"));
		// the logger that run() sets before
		Field log = de.bramezo.application.Application.class.getDeclaredField("LOG");
		log.setAccessible(true);
		log.set(null, Log.getLogger(de.bramezo.application.Application.class.getName()));
		// This Application is the one in this package; the base class's static getEntityManager
		// then returns the manager it made.
		new Application().createEntityManager();
		return de.bramezo.application.Application.getEntityManager();
	}

	/**
	 * Reads the file as the last opening left it, to see which keys that opening removed.
	 */
	private static Properties load() throws Exception
	{
		Properties props = new Properties();
		try (InputStream in = new FileInputStream("config/db.properties"))
		{
			props.load(in);
		}
		return props;
	}

	/**
	 * The database files after the program ended: the member is there, the files encrypted or not.
	 */
	private static void assertEnded(EntityManager em, Mitglied m, boolean encrypted) throws Exception
	{
		em.startTransaction();
		assertEquals("Anna", em.getByPrimaryKey(Mitglied.class, m.getId()).getVorname().getValue());
		em.closeTransaction();
		// closes its connections, and with the last one the database
		em.setDbUrl(null);
		// Reads the first nine bytes of the file and compares them with the text H2encrypt.
		byte[] head = new byte[9];
		try (InputStream in = new FileInputStream("database/db.mv.db"))
		{
			in.read(head);
		}
		assertEquals(encrypted, new String(head, "UTF-8").equals("H2encrypt"));
	}

	@Test
	public void theDatabaseFilesAreEncryptedAndDecryptedOnce() throws Exception
	{
		// Starts without an old database, so the first opening makes a new plain one.
		delete(new File("database"));
		new File("config").mkdirs();
		new File("config/application.config").createNewFile();
		Properties props = new Properties();
		// A plain database with an empty password.
		props.setProperty("databaseURL", "jdbc:h2:./database/db");
		props.setProperty("databasePassword", "");
		EntityManager em = open(props);
		Mitglied m = new Mitglied();
		m.getVorname().setValue("Anna");
		em.startTransaction();
		em.store(m);
		em.closeTransaction();
		assertEnded(em, m, false);

		// The URL asks for AES, with the file password and the encrypt flag set for this one
		// opening. Once open has run, the file no longer holds encrypt or filePassword, and the
		// next opening with the file as rewritten still finds Anna encrypted.
		props.setProperty("databaseURL", "jdbc:h2:./database/db;CIPHER=AES");
		props.setProperty("databasePassword", "geheim ");
		props.setProperty("filePassword", "geheim");
		props.setProperty("encrypt", "true");
		assertEnded(open(props), m, true);
		props = load();
		assertNull(props.getProperty("encrypt"));
		assertNull(props.getProperty("filePassword"));
		assertEnded(open(props), m, true);

		// Back to the plain URL, with the file password and the decrypt flag. The flag is gone
		// from the file afterwards, and a further opening finds the files still plain.
		props.setProperty("databaseURL", "jdbc:h2:./database/db");
		props.setProperty("databasePassword", "");
		props.setProperty("filePassword", "geheim");
		props.setProperty("decrypt", "true");
		assertEnded(open(props), m, false);
		props = load();
		assertNull(props.getProperty("decrypt"));
		assertEnded(open(props), m, false);
	}

	/**
	 * Deletes depth first. listFiles returns null for a file or a missing path, and the loop skips
	 * those.
	 */
	private static void delete(File file)
	{
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		file.delete();
	}
}
