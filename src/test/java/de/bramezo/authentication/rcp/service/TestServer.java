package de.bramezo.authentication.rcp.service;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import de.bramezo.authentication.AuthUtilities;
import de.bramezo.authentication.AuthenticationContext;
import de.bramezo.authentication.Permission;
import de.bramezo.authentication.PermissionType;
import de.bramezo.authentication.Role;
import de.bramezo.authentication.SessionManager;
import de.bramezo.authentication.User;
import de.bramezo.authentication.rcp.AuthenticationService;
import de.bramezo.authentication.rcp.RemoteLogin;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.ShippedMapping;
import de.bramezo.remotecall.ClientHandler;
import de.bramezo.remotecall.DefaultClientHandler;
import de.bramezo.remotecall.RemoteCall;
import de.bramezo.remotecall.RemoteServer;
import de.bramezo.util.GUID;
import de.bramezo.verein.Verein;

/**
 * The server side of an installation for the remote tests: a new database with the shipped
 * mapping, the first administrator as Application.createUserIfNeeded makes him, his club, and a
 * RemoteServer on a free port of localhost serving the log-in and the user administration. The
 * SessionManager and AuthUtilities singletons are swapped in and restored afterwards.
 */
public class TestServer extends ExternalResource
{
	public static final String ADMIN = "admin";

	public static final String PASSWORD = "secret";

	private static final int MAX = Integer.MAX_VALUE;

	private final TemporaryFolder folder = new TemporaryFolder();

	public EntityManager em;

	public AuthenticationContext context;

	public int port;

	private RemoteServer server;

	private Object oldSessionManager;

	private Object oldAuthUtilities;

	private final List<Object> proxies = new ArrayList<Object>();

	@Override
	protected void before() throws Throwable
	{
		folder.create();
		em = ShippedMapping.open(folder.getRoot());
		oldSessionManager = swap(SessionManager.class, null);
		oldAuthUtilities = swap(AuthUtilities.class, null);
		new RCPSessionManager();
		createAdministrator();
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		// the statistics call this installation's own server
		ConfigurationFactory.getInstance().getConfiguration("application").setString("replication.listen.port", "" + port);
		server = new RemoteServer(port);
		server.registerClientHandler(RemoteLogin.class.getName(), new RemoteLoginHandler());
		server.registerClientHandler(AuthenticationService.class.getName(), new DefaultClientHandler(new AuthenticationServiceImpl()));
		server.start();
	}

	/**
	 * Serves one more service under its interface name, as Application registers it.
	 */
	public void register(Class<?> service, ClientHandler handler)
	{
		server.registerClientHandler(service.getName(), handler);
	}

	private void createAdministrator() throws Exception
	{
		em.startTransaction();
		context = new AuthenticationContext();
		User user = new User();
		user.getUsername().setValue(ADMIN);
		user.setPassword(RCPSessionManager.cryptPassword(user, PASSWORD.toCharArray()));
		AuthUtilities.getInstance().initPermissions(context);
		List<Permission> permissions = AuthUtilities.getInstance().getPermissions(context.getId());
		Role role = new Role();
		role.getName().setValue("Administrator");
		user.addRole(role);
		user.setContext(context);
		role.setContext(context);
		em.store(context, MAX);
		em.store(role, MAX);
		em.store(user, MAX);
		for (Permission perm : permissions)
		{
			role.addPermission(perm);
		}
		em.store(role, MAX);
		Verein verein = new Verein(context);
		verein.getName().setValue("Freiwillige Feuerwehr Testdorf");
		em.store(verein, MAX);
		em.closeTransaction();
	}

	/**
	 * A client of the service on this server, disposed afterwards.
	 */
	public <T> T connect(Class<T> service) throws Exception
	{
		T proxy = new RemoteCall("localhost", port, service.getName()).createProxy(service);
		proxies.add(proxy);
		return proxy;
	}

	/**
	 * The id of a new session of the administrator, logged in over RemoteLogin.
	 */
	public GUID login() throws Exception
	{
		return connect(RemoteLogin.class).login(ADMIN, PASSWORD.toCharArray()).getId();
	}

	/**
	 * Stores, in the administrator's session sid, a role holding the one permission of the type and
	 * a user of that role with the name and password given.
	 */
	public void storeUserWith(GUID sid, PermissionType type, String username, String password) throws Exception
	{
		AuthenticationService auth = connect(AuthenticationService.class);
		Permission permission = null;
		for (Permission perm : auth.getPermissions(sid))
		{
			if (type.getName().equals(perm.getType()))
				permission = perm;
		}
		Role role = new Role();
		role.getName().setValue(username);
		role.setContext(context);
		role.addPermission(permission);
		auth.storeRolesAndPermissions(sid, Arrays.asList(role), Arrays.asList(permission));
		User user = new User();
		user.getUsername().setValue(username);
		user.getLastname().setValue(username);
		user.setContext(context);
		user.setPassword(RCPSessionManager.cryptPassword(user, password.toCharArray()));
		user.addRole(role);
		auth.storeUsers(sid, Arrays.asList(user));
	}

	@Override
	protected void after()
	{
		try
		{
			for (Object proxy : proxies)
			{
				RemoteCall.dispose(proxy);
			}
			server.stop();
			swap(SessionManager.class, oldSessionManager);
			swap(AuthUtilities.class, oldAuthUtilities);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		folder.delete();
	}

	private static Object swap(Class<?> singleton, Object value) throws Exception
	{
		Field field = singleton.getDeclaredField("instance");
		field.setAccessible(true);
		Object old = field.get(null);
		field.set(null, value);
		return old;
	}
}
