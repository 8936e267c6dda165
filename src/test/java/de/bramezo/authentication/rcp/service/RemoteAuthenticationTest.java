package de.bramezo.authentication.rcp.service;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import de.bramezo.authentication.AuthorizationException;
import de.bramezo.authentication.Session;
import de.bramezo.authentication.SessionManager;
import de.bramezo.authentication.UserInfo;
import de.bramezo.authentication.rcp.AuthenticationService;
import de.bramezo.authentication.rcp.RemoteLogin;
import de.bramezo.remotecall.RemoteCallException;
import de.bramezo.util.GUID;
import de.bramezo.verein.Constants;
import de.bramezo.verein.ui.geraet.NewGeraetAction;

/**
 * Log-in and the administration of users and permissions, as a client on another installation
 * calls them over RemoteCall.
 */
public class RemoteAuthenticationTest
{
	@Rule
	public TestServer server = new TestServer();

	/**
	 * Job "Remote log-in".
	 */
	@Test
	public void loginGivesASessionThatKeepAliveKeepsValid() throws Exception
	{
		SessionManager.getInstance().setDefaultLifespan(2000);
		RemoteLogin login = server.connect(RemoteLogin.class);
		Session session = login.login(TestServer.ADMIN, TestServer.PASSWORD.toCharArray());
		assertEquals(TestServer.ADMIN, session.getUser().getUsername().getValue());
		try
		{
			login.login(TestServer.ADMIN, "wrong".toCharArray());
			fail("wrong password accepted");
		}
		catch (RemoteCallException e)
		{
			assertTrue(e.getCause() instanceof AuthorizationException);
		}

		// valid 2.4 s after the log-in only through the keep-alive; refused once 2 s pass without one
		Thread.sleep(1200);
		login.keepSessionAlive(session.getId());
		Thread.sleep(1200);
		assertNotNull(SessionManager.checkSession(session.getId()));
		Thread.sleep(2100);
		assertRefused(session.getId());
	}

	/**
	 * Job "User and permission administration": the administrator adds a role holding one
	 * permission and a user of that role; the new user may read members but not administrate.
	 */
	@Test
	public void administratorStoresRolesPermissionsAndUsers() throws Exception
	{
		GUID sid = server.login();
		AuthenticationService service = server.connect(AuthenticationService.class);
		assertEquals(1, service.getUsers(sid).size());
		assertEquals(1, service.getRoles(sid).size());
		server.storeUserWith(sid, Constants.READ_MITGLIED_PERMISSION, "leser", "lesen");

		assertEquals(2, service.getUsers(sid).size());
		assertEquals(2, service.getRoles(sid).size());
		GUID leserSid = server.connect(RemoteLogin.class).login("leser", "lesen".toCharArray()).getId();
		assertNotNull(SessionManager.checkSession(leserSid, Constants.READ_MITGLIED_PERMISSION));
		assertRefused(leserSid, Constants.WRITE_MITGLIED_PERMISSION);
		List<UserInfo> found = service.findUser(leserSid, "LESE");
		assertEquals(1, found.size());
		assertEquals("leser", found.get(0).getUsername());
		try
		{
			service.getUsers(leserSid);
			fail("not an administrator");
		}
		catch (RemoteCallException e)
		{
			assertTrue(e.getCause() instanceof AuthorizationException);
		}
	}

	/**
	 * The window's actions follow its interactive user alone: a remote log-in, of a user with fewer
	 * or more permissions, leaves them as they are.
	 */
	@Test
	public void remoteLoginLeavesTheActionsOfTheWindowAlone() throws Exception
	{
		administratorStoresRolesPermissionsAndUsers();
		NewGeraetAction action = new NewGeraetAction();
		action.init(null);
		SessionManager.getInstance().authenticate(TestServer.ADMIN, TestServer.PASSWORD.toCharArray());
		assertTrue(action.isEnabled());
		GUID leserSid = server.connect(RemoteLogin.class).login("leser", "lesen".toCharArray()).getId();
		assertTrue(action.isEnabled());
		assertRefused(leserSid, Constants.WRITE_GERAET_PERMISSION);

		SessionManager.getInstance().authenticate("leser", "lesen".toCharArray());
		assertFalse(action.isEnabled());
		server.login();
		assertFalse(action.isEnabled());
	}

	private static void assertRefused(GUID sessionId, de.bramezo.authentication.PermissionType... types)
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
