/*
 * Checks SessionManager's permission decisions without a database. An anonymous AuthUtilities
 * serves permissions from the static PERMISSIONS list, and a SessionManager subclass whose
 * authenticate overloads return null gives sessions only through createSession. install swaps both
 * singleton instance fields to null once for the class and keeps the old values; restore writes
 * them back after the last test. The test follows access through isAccessAllowed for the current
 * user and through checkSession by session id, including after the role is deleted and the session
 * is invalidated.
 */
package de.bramezo.authentication;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.bramezo.util.GUID;
import de.bramezo.verein.Constants;

/**
 * Permission checks without the database: the permissions of the context come from a stand-in
 * AuthUtilities. Both singletons are swapped in for this class and restored afterwards.
 */
public class PermissionCheckTest
{
	/**
	 * Every test shares this list through the anonymous AuthUtilities, and both getPermissions
	 * overloads return it whatever the context, so entries added by one test are still there for
	 * the next.
	 */
	private static final List<Permission> PERMISSIONS = new ArrayList<>();

	private static Object oldSessionManager;

	private static Object oldAuthUtilities;

	private static SessionManager sm;

	@BeforeClass
	public static void install() throws Exception
	{
		oldSessionManager = swap(SessionManager.class, null);
		oldAuthUtilities = swap(AuthUtilities.class, null);
		sm = new SessionManager()
		{
			@Override
			public Session authenticate(String context, char[] password)
			{
				return null;
			}

			@Override
			public Session authenticate(String context, char[] password, boolean allowNative)
			{
				return null;
			}
		};
		sm.setAllowNative(true);
		// getPermission returns the first entry whose type equals the argument, or null if none
		// does. Both initPermissions overloads do nothing and both getRoles overloads return null,
		// so the only permissions are the ones a test adds to PERMISSIONS.
		new AuthUtilities()
		{
			@Override
			public Permission getPermission(String type)
			{
				for (Permission perm : PERMISSIONS)
					if (perm.getType().equals(type)) return perm;
				return null;
			}

			@Override
			public List<Permission> getPermissions(GUID contextId)
			{
				return PERMISSIONS;
			}

			@Override
			public void initPermissions(AuthenticationContext context) {}
			@Override
			public void initPermissions(AuthenticationContext context, List<Role> roles) {}
			@Override
			public List<Permission> getPermissions() { return PERMISSIONS; }
			@Override
			public List<Role> getRoles() { return null; }
			@Override
			public List<Role> getRoles(GUID contextId) { return null; }
		};
	}

	@AfterClass
	public static void restore() throws Exception
	{
		swap(SessionManager.class, oldSessionManager);
		swap(AuthUtilities.class, oldAuthUtilities);
	}

	/**
	 * Writes the new value into the class's static instance field by reflection and returns the
	 * value it held before.
	 */
	private static Object swap(Class<?> singleton, Object value) throws Exception
	{
		Field field = singleton.getDeclaredField("instance");
		field.setAccessible(true);
		Object old = field.get(null);
		field.set(null, value);
		return old;
	}

	/**
	 * Builds a user of the context that holds the one role and opens a session for it; the user is
	 * never stored and has no name.
	 */
	private static Session login(AuthenticationContext context, Role role)
	{
		User user = new User();
		user.setContext(context);
		user.addRole(role);
		return sm.createSession(user);
	}

	@Test
	public void accessFollowsTheRolesOfTheLoggedInUser() throws Exception
	{
		AuthenticationContext context = new AuthenticationContext();
		Permission read = new Permission(context);
		read.setType("readMitgliedPermission");
		Permission write = new Permission(context);
		write.setType("writeMitgliedPermission");
		PERMISSIONS.add(read);
		PERMISSIONS.add(write);
		Role leser = new Role();
		leser.addPermission(read);

		// leser holds only the read permission, so the write and admin checks below must fail even
		// though write is in PERMISSIONS.
		Session session = login(context, leser);
		assertTrue(SessionManager.isAccessAllowed(Constants.READ_MITGLIED_PERMISSION));
		assertFalse(SessionManager.isAccessAllowed(Constants.WRITE_MITGLIED_PERMISSION));
		// ADMIN_PERMISSION comes from the authentication package's Constants, because the imported
		// Constants is the one in de.bramezo.verein.
		assertFalse(SessionManager.isAccessAllowed(de.bramezo.authentication.Constants.ADMIN_PERMISSION));

		// The remote path checks the session's user by the session id.
		assertSame(session, SessionManager.checkSession(session.getId(), Constants.READ_MITGLIED_PERMISSION));
		// Asking for read and write together is refused, so checkSession needs every listed type.
		// A new GUID that belongs to no session is refused even when no type is asked for.
		assertRefused(session.getId(), Constants.READ_MITGLIED_PERMISSION, Constants.WRITE_MITGLIED_PERMISSION);
		assertRefused(new GUID());

		// Marking the role deleted takes its permission away without ending the session; after
		// setInvalid the session is refused by id even with no type asked for.
		leser.setDeleted(true);
		assertFalse(SessionManager.isAccessAllowed(Constants.READ_MITGLIED_PERMISSION));
		session.setInvalid();
		assertRefused(session.getId());
	}

	@Test
	public void theContextOfAnUnknownSessionIsNull()
	{
		// For a session id that createSession never returned, getContext gives null.
		assertNull(sm.getContext(new GUID()));
	}

	/**
	 * Passes only if checkSession throws AuthorizationException. Any other exception propagates,
	 * and a call that is accepted fails with the message accepted.
	 */
	private static void assertRefused(GUID sessionId, PermissionType... types)
	{
		try
		{
			SessionManager.checkSession(sessionId, types);
			fail("accepted");
		}
		catch (AuthorizationException expected)
		{
		}
	}
}
