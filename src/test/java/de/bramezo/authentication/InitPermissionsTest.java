/*
 * Runs the permission setup on a new H2 database, described by a mapping written into a temporary
 * folder, in two ways: as a first start that creates the administrator, and as a later start that
 * passes the context's stored roles back to initPermissions. setUp writes null into the
 * SessionManager and AuthUtilities instance fields and keeps the old values before it builds a
 * SessionManager subclass and a DefaultAuthUtilities. tearDown writes the old values back. Each
 * test ends in assertLoadedUserMayDoAll, which reloads the user, opens a session for it and checks
 * every type in DECLARED.
 */
package de.bramezo.authentication;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bramezo.opa.EntityManager;

/**
 * The first start and the later starts as de.bramezo.verein.ui.Application runs them, on an H2
 * database, with the permissions the plugins declare.
 */
public class InitPermissionsTest
{
	/**
	 * These are the permission types initPermissions is expected to create.
	 * assertLoadedUserMayDoAll checks each one and also compares the length, nine, with the number
	 * of permissions stored for the context, so a duplicate or extra permission fails the test.
	 */
	private static final String[] DECLARED = { "adminPermission", "readBankingPermission", "editBankingPermission",
			"readMitgliedPermission", "writeMitgliedPermission", "readDienstPermission", "writeDienstPermission",
			"readGeraetPermission", "writeGeraetPermission" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private EntityManager em;

	private AuthUtilities utilities;

	private SessionManager sm;

	private Object oldSessionManager;

	private Object oldAuthUtilities;

	@Before
	public void setUp() throws Exception
	{
		// The H2 URL points at a db file under the temporary folder, so each test starts on an
		// empty database. The mapping names the four entities the tests store, with the
		// permissions field of Role marked as owned.
		File mapping = folder.newFile("mapping.xml");
		Files.write(mapping.toPath(), ("<entitymanager>"
				+ "<database url=\"jdbc:h2:" + new File(folder.getRoot(), "db").getAbsolutePath() + "\" username=\"sa\" password=\"\" driver=\"org.h2.Driver\"/>"
				+ "<entity class=\"de.bramezo.authentication.AuthenticationContext\"/>"
				+ "<entity class=\"de.bramezo.authentication.Permission\"/>"
				+ "<entity class=\"de.bramezo.authentication.Role\"><owned field=\"permissions\"/></entity>"
				+ "<entity class=\"de.bramezo.authentication.User\" table=\"users\"/>"
				+ "</entitymanager>").getBytes("UTF-8"));
		em = new EntityManager("entitymanager");
		em.loadConfiguration(mapping.toURI().toURL());
		// Null goes into each instance field and the previous value is kept, so tearDown can put
		// back exactly these two objects.
		oldSessionManager = swap(SessionManager.class, null);
		oldAuthUtilities = swap(AuthUtilities.class, null);
		// Both authenticate overloads return null, so nobody logs in by password here; sessions
		// come only from createSession.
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
		utilities = new DefaultAuthUtilities();
	}

	@After
	public void tearDown() throws Exception
	{
		swap(SessionManager.class, oldSessionManager);
		swap(AuthUtilities.class, oldAuthUtilities);
	}

	/**
	 * Reads and replaces the private static field named instance of the given class by reflection
	 * and returns its previous value. A class without that field makes it throw
	 * NoSuchFieldException.
	 */
	private static Object swap(Class<?> singleton, Object value) throws Exception
	{
		Field field = singleton.getDeclaredField("instance");
		field.setAccessible(true);
		Object old = field.get(null);
		field.set(null, value);
		return old;
	}

	private void assertLoadedUserMayDoAll(String username) throws Exception
	{
		em.startTransaction();
		// The user is loaded again by a name condition, so the checks work on what was stored, not
		// on the objects the test still holds in memory.
		User user = em.getByCondition(User.class, "username='" + username + "'", Integer.MAX_VALUE);
		em.closeTransaction();
		sm.createSession(user);
		for (String type : DECLARED)
		{
			assertTrue(type, SessionManager.isAccessAllowed(type));
		}
		// Comparing the count with DECLARED.length catches permissions stored twice, which
		// isAccessAllowed alone would not notice.
		assertEquals(DECLARED.length, utilities.getPermissions(user.getContext().getId()).size());
	}

	@Test
	public void firstAdministratorHoldsEveryDeclaredPermission() throws Exception
	{
		// Application.createUserIfNeeded
		em.startTransaction();
		AuthenticationContext context = new AuthenticationContext();
		User user = new User();
		user.getUsername().setValue("admin");
		// initPermissions runs before the context is stored, and getPermissions on the context's
		// id then gives the list that the Administrator role receives.
		utilities.initPermissions(context);
		List<Permission> permissions = utilities.getPermissions(context.getId());
		Role role = new Role();
		role.getName().setValue("Administrator");
		user.addRole(role);
		user.setContext(context);
		role.setContext(context);
		// Context, role and user are stored before the permissions are added. The role is stored a
		// second time afterwards so that its permissions are written as well.
		em.store(context, Integer.MAX_VALUE);
		em.store(role, Integer.MAX_VALUE);
		em.store(user, Integer.MAX_VALUE);
		for (Permission perm : permissions)
		{
			role.addPermission(perm);
		}
		em.store(role, Integer.MAX_VALUE);
		em.closeTransaction();

		// Application.initPermissions at the next start: nothing is added twice
		utilities.initPermissions(context, utilities.getRoles(context.getId()));
		// If the second initPermissions created permissions again, the size check would count more
		// than nine.
		assertLoadedUserMayDoAll("admin");
	}

	@Test
	public void missingPermissionsAreGrantedToTheGivenRoles() throws Exception
	{
		em.startTransaction();
		AuthenticationContext context = new AuthenticationContext();
		Role role = new Role();
		role.setContext(context);
		User user = new User();
		user.getUsername().setValue("alt");
		user.setContext(context);
		user.addRole(role);
		// Only the user is stored directly and no permission exists yet, so everything the user
		// may do has to come from the initPermissions call below.
		em.store(user, Integer.MAX_VALUE);
		em.closeTransaction();

		// Given the context's roles, initPermissions has to create the missing permissions and
		// grant them to the unnamed role that the user holds.
		utilities.initPermissions(context, utilities.getRoles(context.getId()));
		assertLoadedUserMayDoAll("alt");
	}
}
