package de.bramezo.replication;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.dom4j.DocumentHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bramezo.authentication.AuthUtilities;
import de.bramezo.authentication.AuthenticationContext;
import de.bramezo.authentication.DefaultAuthUtilities;
import de.bramezo.authentication.Permission;
import de.bramezo.authentication.Role;
import de.bramezo.authentication.User;
import de.bramezo.authentication.rcp.service.RCPSessionManager;
import de.bramezo.banking.PaymentHistoryValue;
import de.bramezo.configuration.Configuration;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.opa.ShippedMapping;
import de.bramezo.remotecall.DefaultClientHandler;
import de.bramezo.remotecall.RemoteServer;
import de.bramezo.update.UpdateManager;
import de.bramezo.util.GUID;
import de.bramezo.validation.ValidationUtilities;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.Verein;
import de.bramezo.verein.banking.BeitragsArt;
import de.bramezo.verein.banking.BeitragsErweiterung;
import de.bramezo.verein.banking.Zahlweise;
import de.bramezo.verein.dienst.Dienst;
import de.bramezo.verein.dienst.Dienstart;
import de.bramezo.verein.dienst.Zielgruppe;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.geraet.Pruefung;
import de.bramezo.verein.geraet.PruefungsErweiterung;
import de.bramezo.verein.objects.Status;
import de.bramezo.verein.rcp.service.replication.BeitragsArtConverter;
import de.bramezo.verein.rcp.service.replication.MitgliedConverter;
import de.bramezo.verein.rcp.service.replication.MitgliedsErweiterungConverter;
import de.bramezo.verein.rcp.service.replication.ThrowableConverter;
import de.bramezo.verein.ui.replication.ReplicationThread;
import de.bramezo.xml.serializer.Converter;

/**
 * Two installations in one process. The server runs in a class loader of its own, so it has its
 * own default EntityManager, plugins and configuration, as a second program has; it serves the
 * RemoteReplicationServer on a free port of localhost as Application.init registers it. The client
 * is the test's class loader, with its own database, replicated by one pass of the
 * ReplicationThread.
 */
public class ReplicationTest
{
	private static final int MAX = Integer.MAX_VALUE;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private URLClassLoader server;

	private EntityManager em;

	private Configuration appConfig;

	@Before
	public void setUp() throws Exception
	{
		int port = freePort();
		String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[entries.length];
		for(int i = 0; i < entries.length; i++)
		{
			urls[i] = new File(entries[i]).toURI().toURL();
		}
		server = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
		onServer(StartServer.class, folder.newFolder("server") + ";" + port);
		em = open(folder.newFolder("client"));
		appConfig = ConfigurationFactory.getInstance().getConfiguration("application");
		appConfig.setString("replication.server.name", "localhost");
		appConfig.setString("replication.server.port", "" + port);
		appConfig.setString("replicateVersion", "3.0");
	}

	@After
	public void tearDown() throws Exception
	{
		appConfig.setString("replication.server.name", "");
		onServer(StopServer.class, "");
		server.close();
	}

	/**
	 * Job 1: a member with his fee extension and its payment history, a duty he took part in and a
	 * device he holds with its inspection, all stored on the server, are on the client after one
	 * pass, the references between them resolved to the client's objects.
	 */
	@Test
	public void serverDataArrivesWithExtensionsAndReferences() throws Exception
	{
		String[] ids = onServer(StoreClubData.class, "").split(";");

		ReplicationThread.getInstance().replicate();

		em.startTransaction();
		Mitglied anna = em.getByPrimaryKey(Mitglied.class, MAX, GUID.fromString(ids[0]));
		assertEquals("Berg", anna.getNachname().getValue());
		BeitragsErweiterung berw = em.getByCondition(BeitragsErweiterung.class, "mitglied_id='" + ids[0] + "'", MAX);
		assertEquals("Vollbeitrag", berw.getBeitragsArt().getValue().getBeitragsart().getValue());
		assertEquals("DE02120300000000202051", berw.getLastschrift().getIBAN().getValue());
		assertEquals(1, em.getByConditionAsList(PaymentHistoryValue.class, "currentDebitNote_id='" + berw.getLastschrift().getId() + "'").size());
		Dienst dienst = em.getByPrimaryKey(Dienst.class, MAX, GUID.fromString(ids[1]));
		assertEquals(anna, dienst.getTeilnehmer().get(0));
		Geraet geraet = em.getByPrimaryKey(Geraet.class, MAX, GUID.fromString(ids[2]));
		assertEquals(anna, geraet.getMitglied().getValue());
		PruefungsErweiterung pruefungen = em.getByCondition(PruefungsErweiterung.class, "geraet_id='" + ids[2] + "'", MAX);
		assertEquals("ohne Befund", pruefungen.getPruefungen().get(0).getKommentar().getValue());
		em.closeTransaction();
	}

	/**
	 * Job 1: what the client changes reaches the server in the next pass: a change of the fee
	 * extension alone, marked on its member as the editors mark it, and a member deleted as
	 * AutoDeleteMitglieder deletes him.
	 */
	@Test
	public void clientChangesAndDeletionsArriveAtServer() throws Exception
	{
		String[] ids = onServer(StoreClubData.class, "").split(";");
		ReplicationThread.getInstance().replicate();

		em.startTransaction();
		BeitragsErweiterung berw = em.getByCondition(BeitragsErweiterung.class, "mitglied_id='" + ids[0] + "'", MAX);
		berw.getIndividualBeitrag().setValue(12.5);
		em.store(berw, MAX);
		Utilities.markAndStore(berw.getMitglied());
		Mitglied carl = em.getByPrimaryKey(Mitglied.class, MAX, GUID.fromString(ids[3]));
		carl.delete(false);
		em.store(carl, 0);
		em.closeTransaction();
		ReplicationThread.getInstance().replicate();

		assertEquals("12.5;true", onServer(ReadChanges.class, ids[0] + ";" + ids[3]));
	}

	/**
	 * A device offered before the device it belongs to cannot be rebuilt in the first pass; that
	 * root is rolled back and taken in the next pass.
	 */
	@Test
	public void objectReferringToOneNotArrivedIsTakenInTheNextPass() throws Exception
	{
		String[] ids = onServer(StoreDevices.class, "").split(";");

		ReplicationThread.getInstance().replicate();
		em.startTransaction();
		assertNull(em.getByPrimaryKey(Geraet.class, MAX, GUID.fromString(ids[0])));
		assertNotNull(em.getByPrimaryKey(Geraet.class, MAX, GUID.fromString(ids[1])));
		em.closeTransaction();

		ReplicationThread.getInstance().replicate();
		em.startTransaction();
		Geraet maske = em.getByPrimaryKey(Geraet.class, MAX, GUID.fromString(ids[0]));
		assertEquals(ids[1], ((Geraet) maske.getGeraet().getValue()).getId().toString());
		em.closeTransaction();
	}

	/**
	 * A member, extension or fee type referred to before it has arrived stops its root, and the
	 * lookup leaves no transaction open on the replicating thread.
	 */
	@Test
	public void referenceNotArrivedLeavesNoTransactionOpen() throws Exception
	{
		Converter[] converters = { new MitgliedConverter(), new MitgliedsErweiterungConverter(), new BeitragsArtConverter() };
		for(Converter converter : converters)
		{
			try
			{
				converter.rebuild(null, DocumentHelper.createElement("field").addAttribute("id", new GUID().toString()));
				fail();
			}
			catch(DataNotAvailableException expected)
			{
			}
			try
			{
				em.getConnection();
				fail(converter + " left its transaction open");
			}
			catch(PersistenceException expected)
			{
			}
		}
	}

	/**
	 * Job 2: the lookup lists of an installation from before replication, marked by the runtime
	 * updates at its start, reach a new installation.
	 */
	@Test
	public void lookupListsReachNewInstallation() throws Exception
	{
		onServer(StoreLookupLists.class, "");

		ReplicationThread.getInstance().replicate();

		em.startTransaction();
		assertEquals("Aktiv", em.getByCondition(Status.class, "", MAX).getName().getValue());
		assertEquals("Übung", em.getByCondition(Dienstart.class, "", MAX).getName().getValue());
		assertEquals("Jugend", em.getByCondition(Zielgruppe.class, "", MAX).getName().getValue());
		assertEquals("Vollbeitrag", em.getByCondition(BeitragsArt.class, "", MAX).getBeitragsart().getValue());
		em.closeTransaction();
	}

	/**
	 * Job 3: after one pass a new installation has the server's context, role and user, which
	 * Application.connectToServer waits for, and the user logs in locally with his password.
	 */
	@Test
	public void loginDataArrivesForFirstStart() throws Exception
	{
		int permissions = Integer.parseInt(onServer(StoreAdministrator.class, ""));

		ReplicationThread.getInstance().replicate();

		em.startTransaction();
		AuthenticationContext context = em.getByCondition(AuthenticationContext.class, "", MAX);
		Role role = em.getByCondition(Role.class, "", MAX);
		User user = em.getByCondition(User.class, "", MAX);
		assertEquals(context.getId(), user.getContext().getId());
		assertEquals(role, user.getRoles().get(0));
		List<Permission> perms = em.getByConditionAsList(Permission.class, "context_id='" + context.getId() + "'", MAX);
		assertEquals(permissions, perms.size());
		for(Permission perm : perms)
		{
			assertTrue(perm.isAccessAllowed(role));
		}
		assertEquals(RCPSessionManager.cryptPassword(user, "secret".toCharArray()), user.getPassword());
		assertNotNull(em.getByCondition(Verein.class, "authenticationContext_id='" + context.getId() + "'", MAX));
		em.closeTransaction();
	}

	/**
	 * Job 4: a pass against a server that cannot be reached returns, and a later pass takes the
	 * data.
	 */
	@Test
	public void unreachableServerIsTriedAgainLater() throws Exception
	{
		onServer(StoreLookupLists.class, "");
		String port = appConfig.getString("replication.server.port");
		appConfig.setString("replication.server.port", "" + freePort());

		ReplicationThread.getInstance().replicate();
		em.startTransaction();
		assertNull(em.getByCondition(Status.class, "", MAX));
		em.closeTransaction();

		appConfig.setString("replication.server.port", port);
		ReplicationThread.getInstance().replicate();
		em.startTransaction();
		assertNotNull(em.getByCondition(Status.class, "", MAX));
		em.closeTransaction();
	}

	/**
	 * An installation's database as Application.createEntityManager opens it, with its listeners of
	 * replication.
	 */
	static EntityManager open(File folder)
	{
		EntityManager em = ShippedMapping.open(folder);
		PersistenceListener listener = new PersistenceListener();
		em.addEntityListener(listener);
		em.addPersistenceListener(listener);
		return em;
	}

	private static int freePort() throws Exception
	{
		try(ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/**
	 * Runs the task in the server's class loader, which is also the context class loader meanwhile
	 * (dom4j finds its factory by it; the server's threads inherit it).
	 */
	@SuppressWarnings("unchecked")
	private String onServer(Class<? extends ServerTask> task, String arg) throws Exception
	{
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		thread.setContextClassLoader(server);
		try
		{
			return ((Function<String, String>) server.loadClass(task.getName()).getDeclaredConstructor().newInstance()).apply(arg);
		}
		finally
		{
			thread.setContextClassLoader(loader);
		}
	}

	/**
	 * Work on the server installation; loaded by its class loader, the classes it uses are the
	 * server's.
	 */
	public abstract static class ServerTask implements Function<String, String>
	{
		@Override
		public String apply(String arg)
		{
			try
			{
				return run(arg);
			}
			catch(Exception ex)
			{
				throw new IllegalStateException(ex);
			}
		}

		abstract String run(String arg) throws Exception;
	}

	public static class StartServer extends ServerTask
	{
		static RemoteServer remoteServer;

		@Override
		String run(String arg) throws Exception
		{
			String[] args = arg.split(";");
			EntityManager em = open(new File(args[0]));
			remoteServer = new RemoteServer(Integer.parseInt(args[1]));
			remoteServer.start();
			SystemIdentifier ident = new SystemIdentifier();
			ident.setReplicateVersion("3.0");
			ident.setIdentifier(new GUID().toString());
			DefaultClientHandler chandler = new DefaultClientHandler();
			chandler.registerConverter(Throwable.class, new ThrowableConverter());
			chandler.setTarget(new RemoteReplicationServer(em, ident));
			remoteServer.registerClientHandler("de.bramezo.replication.RemoteReplicationServerID", chandler);
			return null;
		}
	}

	public static class StopServer extends ServerTask
	{
		@Override
		String run(String arg) throws Exception
		{
			StartServer.remoteServer.stop();
			return null;
		}
	}

	/**
	 * Anna with fee extension and a payment, a duty with her, a device she holds with an
	 * inspection, and Carl.
	 */
	public static class StoreClubData extends ServerTask
	{
		@Override
		String run(String arg) throws Exception
		{
			EntityManager em = EntityManager.getDefaultEntityManager();
			em.startTransaction();
			BeitragsArt art = new BeitragsArt();
			art.getBeitragsart().setValue("Vollbeitrag");
			em.store(art, MAX);
			Mitglied anna = new Mitglied();
			anna.getVorname().setValue("Anna");
			anna.getNachname().setValue("Berg");
			em.store(anna, MAX);
			BeitragsErweiterung berw = new BeitragsErweiterung();
			berw.setMitglied(anna);
			berw.getBeitragsArt().setValue(art);
			berw.getZahlweise().setValue(Zahlweise.LASTSCHRIFT);
			berw.getLastschrift().getIBAN().setValue("DE02120300000000202051");
			em.store(berw, MAX);
			em.store(new PaymentHistoryValue(null, berw.getLastschrift(), 24), MAX);
			Mitglied carl = new Mitglied();
			carl.getVorname().setValue("Carl");
			carl.getNachname().setValue("Dorn");
			em.store(carl, MAX);
			Dienst dienst = new Dienst();
			dienst.getDatum().setValue(new Date());
			dienst.getTeilnehmer().add(anna);
			em.store(dienst, MAX);
			Geraet geraet = new Geraet();
			geraet.getBezeichnung().setValue("Atemschutzmaske");
			geraet.getMitglied().setValue(anna);
			em.store(geraet, MAX);
			PruefungsErweiterung pruefungen = new PruefungsErweiterung();
			pruefungen.setGeraet(geraet);
			Pruefung pruefung = new Pruefung();
			pruefung.getKommentar().setValue("ohne Befund");
			pruefung.setPruefungsErweiterung(pruefungen);
			pruefungen.getPruefungen().add(pruefung);
			em.store(pruefungen, MAX);
			em.closeTransaction();
			return anna.getId() + ";" + dienst.getId() + ";" + geraet.getId() + ";" + carl.getId();
		}
	}

	/**
	 * A mask stored before the breathing apparatus it belongs to, so it is offered first.
	 */
	public static class StoreDevices extends ServerTask
	{
		@Override
		String run(String arg) throws Exception
		{
			EntityManager em = EntityManager.getDefaultEntityManager();
			em.startTransaction();
			Geraet geraet = new Geraet();
			geraet.getBezeichnung().setValue("Pressluftatmer");
			Geraet maske = new Geraet();
			maske.getBezeichnung().setValue("Atemschutzmaske");
			maske.getGeraet().setValue(geraet);
			em.store(maske, 0);
			em.store(geraet, MAX);
			em.closeTransaction();
			return maske.getId() + ";" + geraet.getId();
		}
	}

	/**
	 * The individual fee of the first member's extension and whether the second is deleted.
	 */
	public static class ReadChanges extends ServerTask
	{
		@Override
		String run(String arg) throws Exception
		{
			String[] ids = arg.split(";");
			EntityManager em = EntityManager.getDefaultEntityManager();
			em.startTransaction();
			BeitragsErweiterung berw = em.getByCondition(BeitragsErweiterung.class, "mitglied_id='" + ids[0] + "'", MAX);
			Mitglied carl = em.getByPrimaryKey(Mitglied.class, MAX, GUID.fromString(ids[1]));
			em.closeTransaction();
			return berw.getIndividualBeitrag().getValue() + ";" + carl.isDeleted();
		}
	}

	/**
	 * Lookup lists stored as an installation from before replication stored them, without
	 * Replicateable rows, then the runtime updates of its start.
	 */
	public static class StoreLookupLists extends ServerTask
	{
		@Override
		String run(String arg) throws Exception
		{
			EntityManager em = EntityManager.getDefaultEntityManager();
			PersistenceListener.setReplicating(true);
			em.startTransaction();
			Status status = new Status();
			status.getName().setValue("Aktiv");
			em.store(status, MAX);
			Dienstart dienstart = new Dienstart();
			dienstart.getName().setValue("Übung");
			em.store(dienstart, MAX);
			Zielgruppe zielgruppe = new Zielgruppe();
			zielgruppe.getName().setValue("Jugend");
			em.store(zielgruppe, MAX);
			BeitragsArt art = new BeitragsArt();
			art.getBeitragsart().setValue("Vollbeitrag");
			em.store(art, MAX);
			em.closeTransaction();
			PersistenceListener.setReplicating(false);
			new UpdateManager().runtimeUpdate();
			return null;
		}
	}

	/**
	 * The first administrator as Application.createUserIfNeeded makes him.
	 *
	 * @return the number of his role's permissions
	 */
	public static class StoreAdministrator extends ServerTask
	{
		@Override
		String run(String arg) throws Exception
		{
			new DefaultAuthUtilities();
			EntityManager em = EntityManager.getDefaultEntityManager();
			em.startTransaction();
			AuthenticationContext context = new AuthenticationContext();
			User user = new User();
			user.getUsername().setValue("admin");
			user.setPassword(RCPSessionManager.cryptPassword(user, "secret".toCharArray()));
			AuthUtilities.getInstance().initPermissions(context);
			List<Permission> permissions = AuthUtilities.getInstance().getPermissions(context.getId());
			Role role = new Role();
			role.getName().setValue("Administrator");
			user.addRole(role);
			user.setContext(context);
			role.setContext(context);
			ValidationUtilities.applyValidateableObjects(role);
			ValidationUtilities.applyValidateableObjects(user);
			em.store(context, MAX);
			em.store(role, MAX);
			em.store(user, MAX);
			for(Permission perm : permissions)
			{
				role.addPermission(perm);
			}
			em.store(role, MAX);
			em.store(new Verein(context), MAX);
			em.closeTransaction();
			return "" + permissions.size();
		}
	}
}
