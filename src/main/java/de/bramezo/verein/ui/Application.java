/*
 * Boots the club-management desktop application on top of UIApplication. It blocks a second
 * running instance, starts a remote-call server with replication, login, club, localization and
 * authentication services, then starts the replication thread and a help HTTP server before the
 * base class continues. The H2 database is upgraded and listeners are attached before the entity
 * manager is used. On authentication, an empty database gets either a remote login or a local
 * administrator, user and Verein. Permissions are then initialized for the first context unless a
 * server name is configured.
 */
package de.bramezo.verein.ui;

import de.bramezo.authentication.AuthUtilities;
import de.bramezo.authentication.AuthenticationContext;
import de.bramezo.authentication.Permission;
import de.bramezo.authentication.Role;
import de.bramezo.authentication.Session;
import de.bramezo.authentication.User;
import de.bramezo.authentication.rcp.AuthenticationService;
import de.bramezo.authentication.rcp.RemoteLogin;
import de.bramezo.authentication.rcp.service.AuthenticationServiceImpl;
import de.bramezo.authentication.rcp.service.RCPSessionManager;
import de.bramezo.authentication.rcp.service.RemoteLoginHandler;
import de.bramezo.configuration.Configuration;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.gui.StartupImage;
import de.bramezo.gui.progress.ProgressDialog;
import de.bramezo.h2.UpgradeDB;
import de.bramezo.http.HttpServer;
import de.bramezo.log.Log;
import de.bramezo.opa.ConfigurationException;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.remotecall.DefaultClientHandler;
import de.bramezo.remotecall.RemoteCall;
import de.bramezo.remotecall.RemoteServer;
import de.bramezo.replication.RemoteReplicationServer;
import de.bramezo.replication.SystemIdentifier;
import de.bramezo.trizia.ExtensionManager;
import de.bramezo.trizia.ui.WorkbenchWindow;
import de.bramezo.uiapplication.UIApplication;
import de.bramezo.util.rcp.RCPUtilities;
import de.bramezo.util.service.LocalizerService;
import de.bramezo.util.service.LocalizerServiceImpl;
import de.bramezo.validation.ValidationUtilities;
import de.bramezo.verein.Verein;
import de.bramezo.verein.rcp.VereinsService;
import de.bramezo.verein.rcp.service.VereinsServiceHandler;
import de.bramezo.verein.rcp.service.replication.ThrowableConverter;
import de.bramezo.verein.ui.geraet.GeraeteAlarm;
import de.bramezo.verein.ui.mitglied.BirthdayAlarm;
import de.bramezo.verein.ui.replication.ReplicationThread;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.h2.tools.ChangeFileEncryption;

public class Application extends UIApplication
{
	/**
	 * Static but assigned in the constructor, so it stays null until the first instance exists.
	 */
	private static Log LOG;

	/**
	 * Null when -startServer is false or server setup failed, which is why exit() checks it.
	 */
	private de.bramezo.remotecall.RemoteServer remoteServer;
	private ReplicationThread replicationThread;
	private StartupImage splash;
	/**
	 * Keeps the socket bound to port 44444 for the life of the process, so a second instance fails
	 * to bind it and exits.
	 */
	private ServerSocket applicationLockPort;

	public Application()
	{
		LOG = Log.getLogger(Application.class);
		try
		{
			// When RCPUtilities reports a VirtualStore in use, the user is shown the canonical
			// program folder and the process exits with code -99.
			if (RCPUtilities.isVirtualStoreUsed())
			{
				JOptionPane.showMessageDialog(null, "VirtualStore in use! Prüfen Sie die Schreibberechtigung des Programm Ordners: " + new File(".").getCanonicalFile().getAbsolutePath());
				System.exit(-99);
			}
		}
		catch (IOException e)
		{
			// An IOException while checking or resolving the folder is only logged, and startup
			// continues.
			LOG.error("", e);
		}
	}

	@Override
	protected void encryptDB(EntityManager entityManager, Properties props) throws SQLException
	{
		// The base encryption runs first. Then H2's ChangeFileEncryption encrypts database "db" in
		// folder "database" with AES, using the filePassword setting.
		super.encryptDB(entityManager, props);
		String filePW = props.getProperty("filePassword");
		ChangeFileEncryption.main(new String[]{"-dir", "database", "-db", "db", "-cipher", "AES", "-encrypt", filePW});
	}

	@Override
	protected void decryptDB(EntityManager entityManager, Properties props) throws SQLException
	{
		// Mirror of encryptDB: the base step runs first, then the H2 files are decrypted with the
		// same filePassword setting.
		super.decryptDB(entityManager, props);
		String filePW = props.getProperty("filePassword");
		ChangeFileEncryption.main(new String[]{"-dir", "database", "-db", "db", "-cipher", "AES", "-decrypt", filePW});
	}
	
	@Override
	protected void init()
	{
		try
		{
			// Binding fails if any process already holds port 44444, and that is taken as an
			// already running instance.
			applicationLockPort = new ServerSocket(44444);
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(null, "Anwendung bereits gestartet. Bitte erst beenden.", "Fehler", JOptionPane.ERROR_MESSAGE);
			System.exit(-99);
		}
		
		try
		{
			// The server starts unless -startServer is given as something other than true, because
			// parseBoolean treats any other text as false.
			boolean startServer = Boolean.parseBoolean(ExtensionManager.getArgumentValue("-startServer", "true"));
			if (startServer)
			{
				Configuration appConfig = ConfigurationFactory.getInstance().getConfiguration("application");
				int port = appConfig.getInt(Constants.LISTEN_PORT_KEY, 2507);
				// A -commPort argument overrides the configured port (default 2507) and is also
				// written into the application configuration.
				String sport = ExtensionManager.getArgumentValue("-commPort", null);
				if (sport != null)
				{
					port = Integer.parseInt(sport);
					appConfig.setString(Constants.LISTEN_PORT_KEY, sport);
				}
				remoteServer = new RemoteServer(port);
				remoteServer.start();

				SystemIdentifier ident = new SystemIdentifier();
				ident.setVersion(getVersion());
				String repVersion = appConfig.getString("replicateVersion");
				// Without an explicit replicateVersion, the version is cut before its second dot.
				// For "2.3.1" the first dot is at 1 and the second at 3, giving "2.3". "2.3" or
				// "2" has no second dot (index -1) and stays whole.
				if (repVersion == null || repVersion.trim().length() == 0)
				{
					repVersion = getVersion();
					int index = repVersion.indexOf('.');
					index = repVersion.indexOf('.', index + 1);
					if (index > 0)
						repVersion = repVersion.substring(0, index);
				}
				ident.setReplicateVersion(repVersion);
				ident.setIdentifier(appConfig.getString("system.identifier"));
				RemoteReplicationServer replicationServer = new RemoteReplicationServer(getEntityManager(), ident);
				DefaultClientHandler chandler = new DefaultClientHandler();
				// Registers ThrowableConverter for Throwable values handled by the replication
				// client handler.
				chandler.registerConverter(Throwable.class, new ThrowableConverter());
				chandler.setTarget(replicationServer);
				// The replication handler is registered under a fixed ID string and the others
				// under their interface class names. connectToServer uses the RemoteLogin class
				// name the same way to build its proxy.
				remoteServer.registerClientHandler("de.bramezo.replication.RemoteReplicationServerID", chandler);
				remoteServer.registerClientHandler(RemoteLogin.class.getName(), new RemoteLoginHandler());
				remoteServer.registerClientHandler(VereinsService.class.getName(), new VereinsServiceHandler());
				remoteServer.registerClientHandler(LocalizerService.class.getName(), new LocalizerServiceImpl());
				remoteServer.registerClientHandler(AuthenticationService.class.getName(), new DefaultClientHandler(new AuthenticationServiceImpl()));
			}
		}
		catch (Exception ex)
		{
			// Any failure during server setup is only logged, and the application runs on without
			// remote services.
			LOG.error("Unable to start Replication Server", ex);
		}
		// The replication thread starts before super.init(), whether or not the server came up.
		replicationThread = ReplicationThread.getInstance();

		replicationThread.start();
		super.init();

		HttpServer server = new HttpServer();
		try
		{
			// The help server is optional: a failure to load its configuration or to start only
			// logs a warning.
			server.loadConfiguration(getClass().getResource("/config/helpconfig.xml"));
			server.startAsThread();
		}
		catch (Exception e)
		{
			LOG.warn("", e);
		}
	}
	
	@Override
	public void run()
	{
		// The splash is shown only with a display, and only when logo.png exists in the working
		// directory.
		if (!GraphicsEnvironment.isHeadless())
		{
			File file = new File("logo.png");
			if (file.exists())
			{
				try
				{
					splash = new StartupImage(file.toURL(), false);
					splash.setVisible(true);
					
					Point p = splash.getLocationOnScreen();
					Dimension dim = splash.getSize();
					// Places the default progress dialog directly under the splash, at the same
					// width and a height of 1.
					ProgressDialog.getDefaultInstance().setLocation(p.x, p.y + dim.height);
					ProgressDialog.getDefaultInstance().setSize(dim.width, 1);
				}
				catch (MalformedURLException e)
				{
					LOG.error("", e);
				}
			}
		}
		super.run();
	}

	@Override
	protected void exit()
	{
		// The base shutdown runs first. The remote server, if one was created, is stopped
		// afterwards.
		super.exit();
		try
		{
			if (remoteServer != null)
				remoteServer.stop();
		}
		catch (IOException e)
		{
			LOG.error("Unable to stop replicationServer", e);
		}
	}

	@Override
	protected void createViews(WorkbenchWindow window)
	{
		super.createViews(window);
		
		// Alarms are created only with a display, and only when enabled in the de.bramezo.verein.ui
		// configuration. Both default to off.
		if (!GraphicsEnvironment.isHeadless())
		{
			
			Configuration config = ConfigurationFactory.getInstance().getConfiguration("de.bramezo.verein.ui");
			if (config.getBoolean(Constants.BIRTHDAY_ALARM_ENABLED, false))
				new BirthdayAlarm();
			if (config.getBoolean(Constants.GERAETE_ALARM_ENABLED, false))
				new GeraeteAlarm();
		}
	}

	/**
	 * Acts only when the database holds no User. If the user declines a remote login, this creates
	 * a local Administrator role holding all permissions of a new context, a user named after the
	 * OS account with the password of the setting initialPassword ("verein" unless set), and the
	 * Verein for that context. Errors are logged and rolled back, and startup
	 * continues.
	 */
	protected void createUserIfNeeded()
	{
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			// This transaction stays open while connectToServer shows its dialogs and waits for
			// the remote login.
			em.startTransaction();
			User user = em.getByCondition(User.class, "", 0);
			if (user == null)
			{
				// connectToServer returns true whenever the user chose remote login, and that
				// skips all of the local setup below.
				if (!connectToServer())
				{
					AuthenticationContext context = new AuthenticationContext();
					String username = System.getProperty("user.name");
					user = new User();
					user.getUsername().setValue(username);
					String password = ConfigurationFactory.getInstance().getConfiguration("application").getString("initialPassword", "verein");
					user.setPassword(RCPSessionManager.cryptPassword(user, password.toCharArray()));
					AuthUtilities.getInstance().initPermissions(context);
					List<Permission> permissions = AuthUtilities.getInstance().getPermissions(context.getId());
					Role role = new Role();
					role.getName().setValue("Administrator");

					user.addRole(role);
					user.setContext(context);
					role.setContext(context);

					ValidationUtilities.applyValidateableObjects(role);
					ValidationUtilities.applyValidateableObjects(user);
					
					// Context, role and user are stored before the permissions are attached. The
					// role is stored a second time afterwards so its permission links are saved
					// too.
					em.store(context, Integer.MAX_VALUE);
					em.store(role, Integer.MAX_VALUE);
					em.store(user, Integer.MAX_VALUE);

					for (Permission perm : permissions)
					{
						role.addPermission(perm);
						ValidationUtilities.applyValidateableObjects(perm);
					}
					em.store(role, Integer.MAX_VALUE);
					
					Verein verein = new Verein(context);
					em.store(verein, Integer.MAX_VALUE);
				}
			}
			em.closeTransaction();
		}
		catch (Exception ex)
		{
			// Any failure, including one raised inside the remote login dialogs, is logged and
			// rolled back, and the caller still goes on to authenticate.
			LOG.error("", ex);
			try
			{
				em.rollbackTransaction();
			}
			catch (PersistenceException e)
			{
				LOG.error("", e);
			}
		}
	}

	@Override
	protected void authenticate()
	{
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			// A user has to exist before permissions are initialized and before the base class
			// authenticates.
			createUserIfNeeded();
			initPermissions();
			super.authenticate();
		}
		catch (Exception ex)
		{
			LOG.error("", ex);
			try
			{
				// Both called steps catch their own errors, so this rollback mainly covers
				// failures from super.authenticate().
				em.rollbackTransaction();
			}
			catch (PersistenceException e)
			{
				LOG.error("", e);
			}
		}
	}
	
	protected void initPermissions()
	{
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			// Reads the first AuthenticationContext and closes the transaction before
			// AuthUtilities is called.
			AuthenticationContext context = em.getByCondition(AuthenticationContext.class, "", Integer.MAX_VALUE);
			em.closeTransaction();
			if (context != null)
			{
				Configuration appConfig = ConfigurationFactory.getInstance().getConfiguration("application");
				String name = appConfig.getString(Constants.SERVER_NAME_KEY);
				// Permission initialisation is skipped when a replication server name is
				// configured.
				if (name == null || name.isEmpty())
				{
					List<Role> roles = AuthUtilities.getInstance().getRoles(context.getId());
					AuthUtilities.getInstance().initPermissions(context, roles);
				}
			}
		}
		catch (Exception ex)
		{
			LOG.error("", ex);
			try
			{
				em.rollbackTransaction();
			}
			catch (PersistenceException e)
			{
				LOG.error("", e);
			}
		}
	}

	private boolean connectToServer() throws UnknownHostException, IOException
	{
		boolean connect = false;
		// In headless mode no question is asked and false is returned, so the caller creates a
		// local user.
		if (!GraphicsEnvironment.isHeadless())
		{
			String message = Localize.getString("remoteLoginQuestion.text");
			String title = Localize.getString("remoteLoginQuestion.title.text");
			// A 1x1 undecorated frame, centred on screen and carrying the application title,
			// serves as owner of the confirm dialog.
			JFrame frame = new JFrame();
			frame.setTitle(getApplicationTitle());
			frame.setUndecorated(true);
			frame.setSize(1, 1);
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			frame.setLocation(dim.width / 2, dim.height / 2);
			frame.setVisible(true);
			int ret = JOptionPane.showConfirmDialog(frame, message, title, JOptionPane.YES_NO_OPTION);
			if (ret == JOptionPane.YES_OPTION)
			{
				connect = true;
				Configuration appConfig = ConfigurationFactory.getInstance().getConfiguration("application");
				// Choosing remote login switches native login off in the application
				// configuration.
				appConfig.setString("useNativeLogin", "false");
				int port = appConfig.getInt(Constants.SERVER_PORT_KEY, 2507);
				RemoteLoginDialog dlg = new RemoteLoginDialog(port);
				boolean success = false;
				// Repeats until the server returns a session. The modal dialog blocks in
				// setVisible until OK hides it, and Cancel ends the process, so the loop only ends
				// in success or exit.
				while (!success)
				{
					dlg.setVisible(true);
					try
					{
						RemoteCall remoteCall = new RemoteCall(dlg.getServer(), dlg.getPort(), RemoteLogin.class.getName());
						RemoteLogin rl = remoteCall.createProxy(RemoteLogin.class);
						Session session = rl.login(dlg.getUsername(), dlg.getPassword());
						success = session != null;
						if (success)
						{
							// After these are saved, initPermissions skips permission setup
							// because a server name is now set.
							appConfig.setString(Constants.SERVER_NAME_KEY, dlg.getServer());
							appConfig.setString(Constants.SERVER_PORT_KEY, "" + dlg.getPort());
							// Makes 30 passes and sleeps 3 seconds in each pass where context,
							// role or user is still missing, so the wait is capped at about 90
							// seconds.
							for (int i=0; i < 30; i++)
							{
								EntityManager em = EntityManager.getDefaultEntityManager();
								try
								{
									em.startTransaction();
									AuthenticationContext context = em.getByCondition(AuthenticationContext.class, "", Integer.MAX_VALUE);
									Role role = em.getByCondition(Role.class, "", Integer.MAX_VALUE);
									User user = em.getByCondition(User.class, "", Integer.MAX_VALUE);
									em.closeTransaction();
									if (context == null || role == null || user == null)
									{
										Thread.currentThread().sleep(3000);
									}
								}
								catch (Exception ex)
								{
									try
									{
										em.rollbackTransaction();
									}
									catch (PersistenceException e)
									{
										LOG.error("", e);
									}
								}
							}
						}
					}
					catch (Exception ex)
					{
						LOG.warn("Unable to login", ex);
					}
					try
					{
						// Waits 500 ms before the next round. After a successful login the while
						// loop ends here.
						Thread.currentThread().sleep(500);
					}
					catch (InterruptedException e)
					{
						LOG.debug("", e);
					}
				}
			}
			frame.setVisible(false);
		}
		return connect;
	}

	@Override
	protected void createEntityManager() throws ConfigurationException
	{
		String preUpgradeScript =
				"alter table property alter column key rename to pkey;" +
				"alter table property alter column value rename to pvalue;" +
				"alter table pruefungstyp alter column interval rename to pruefungsinterval;" +
				"alter table FieldCondition alter column value rename to cvalue;";
		// Upgrades ./database/db before the entity manager opens it. The column renames run first,
		// and a failure stops creation with a ConfigurationException.
		UpgradeDB db = new UpgradeDB("./database/db", "sa", "", preUpgradeScript);
		try
		{
			db.upgrade();
		}
		catch (Exception e)
		{
			throw new ConfigurationException("Upgrade failed.", e);
		}
		super.createEntityManager();
		// Attaches the timestamping listener, then the replication listener, which gets both
		// entity events and persistence events.
		getEntityManager().addEntityListener(new PersistenceListener());
		de.bramezo.replication.PersistenceListener repListener = new de.bramezo.replication.PersistenceListener();
		getEntityManager().addEntityListener(repListener);
		getEntityManager().addPersistenceListener(repListener);
	}
}
