package de.bramezo.authentication.rcp.service;

import de.bramezo.authentication.AuthorizationException;
import de.bramezo.authentication.DefaultAuthUtilities;
import de.bramezo.authentication.Session;
import de.bramezo.authentication.SessionManager;
import de.bramezo.authentication.User;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SessionManager of an installation: it logs in the users of its database. A session expires
 * after the default lifespan of SessionManager unless it is a native login.
 */
public class RCPSessionManager extends SessionManager
{
	private static final Log LOG = Log.getLogger(RCPSessionManager.class);

	/**
	 * Set on the thread of a log-in by a remote caller.
	 */
	private final ThreadLocal<Boolean> remoteLogin = ThreadLocal.withInitial(() -> Boolean.FALSE);

	/**
	 * Also makes the AuthUtilities of the installation; a second construction throws.
	 */
	public RCPSessionManager()
	{
		super();
		new DefaultAuthUtilities();
	}

	/**
	 * The password as the user's record keeps it: the SHA-256 of the user's id and the password, in
	 * hex.
	 */
	public static String cryptPassword(User user, char[] password) throws NoSuchAlgorithmException
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(user.getId().toString().getBytes(StandardCharsets.UTF_8));
		digest.update(new String(password).getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest())
		{
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	@Override
	public Session authenticate(String username, char[] password) throws Exception
	{
		return authenticate(username, password, false);
	}

	/**
	 * Logs in the user of that name with his password; with allowNative the account the program
	 * runs under needs none.
	 *
	 * @throws AuthorizationException if there is no such user or the password is wrong
	 */
	@Override
	public Session authenticate(String username, char[] password, boolean allowNative) throws Exception
	{
		User user = loadUser(username);
		boolean nativeLogin = allowNative && username.equals(System.getProperty("user.name"));
		if (user == null || !(nativeLogin || cryptPassword(user, password).equals(user.getPassword())))
		{
			throw new AuthorizationException("Login refused for " + username);
		}
		Session session = createSession(user);
		// Only a native login keeps its session for ever, also where the manager allows native ones.
		if (!nativeLogin)
		{
			session.setLifetime(getDefaultLifespan());
		}
		LOG.info("Session started for " + username);
		return session;
	}

	/**
	 * Logs in a remote caller (a client or another installation) like authenticate, without telling
	 * the SessionListeners: they are the window's actions and pages, which follow the interactive
	 * user alone.
	 */
	public Session authenticateRemote(String username, char[] password) throws Exception
	{
		remoteLogin.set(Boolean.TRUE);
		try
		{
			return authenticate(username, password, false);
		}
		finally
		{
			remoteLogin.set(Boolean.FALSE);
		}
	}

	@Override
	protected void fireSessionStarted(Session session, Object threadContext)
	{
		if (!remoteLogin.get())
		{
			super.fireSessionStarted(session, threadContext);
		}
	}

	private User loadUser(String username) throws PersistenceException
	{
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			User user = em.getByCondition(User.class, "username='" + username.replace("'", "''") + "'", Integer.MAX_VALUE);
			em.closeTransaction();
			return user;
		}
		catch (PersistenceException ex)
		{
			em.rollbackTransaction();
			throw ex;
		}
	}
}
