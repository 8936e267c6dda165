/*
 * Every public method first calls SessionManager.checkSession with the caller's token; all but
 * findUser also require ADMIN. The caller's context comes from the session's user and scopes each
 * query. Database work runs in a transaction on the default EntityManager, which is closed on
 * success. On a PersistenceException the transaction is rolled back and the exception is rethrown.
 */
package de.bramezo.authentication.rcp.service;

import de.bramezo.authentication.AuthUtilities;
import de.bramezo.authentication.Constants;
import de.bramezo.authentication.Permission;
import de.bramezo.authentication.PermissionType;
import de.bramezo.authentication.Role;
import de.bramezo.authentication.Session;
import de.bramezo.authentication.SessionManager;
import de.bramezo.authentication.User;
import de.bramezo.authentication.UserInfo;
import de.bramezo.authentication.rcp.AuthenticationService;
import de.bramezo.log.Log;
import de.bramezo.opa.ComplexCondition;
import de.bramezo.opa.Condition;
import de.bramezo.opa.ConditionGroup;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.Operator;
import de.bramezo.opa.PersistenceException;
import de.bramezo.util.GUID;

import java.util.ArrayList;
import java.util.List;

/**
 * The users, roles and permissions of the caller's context. Only an administrator may list and
 * store them; any valid session may look users up.
 */
public class AuthenticationServiceImpl implements AuthenticationService
{
	private static final Log LOG = Log.getLogger(AuthenticationServiceImpl.class);

	/**
	 * The permission checkSession requires for every method here except findUser.
	 */
	private static final PermissionType ADMIN = PermissionType.getFromString(Constants.ADMIN_PERMISSION);

	@Override
	public List<User> getUsers(GUID sessionToken) throws Exception
	{
		Session session = SessionManager.checkSession(sessionToken, ADMIN);
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			// Only users whose context_id equals the id of the caller's own context are loaded.
			List<User> users = em.getByConditionAsList(User.class, "context_id='" + getContextId(session) + "'", Integer.MAX_VALUE);
			em.closeTransaction();
			return users;
		}
		catch (PersistenceException ex)
		{
			// A failed rollback is only logged, so the PersistenceException rethrown here is the
			// one that caused the rollback.
			rollback(em);
			throw ex;
		}
	}

	@Override
	public void storeUsers(GUID sessionToken, List<User> users) throws Exception
	{
		SessionManager.checkSession(sessionToken, ADMIN);
		// The users are stored as given, all in one transaction.
		store(users);
	}

	@Override
	public List<Role> getRoles(GUID sessionToken) throws Exception
	{
		Session session = SessionManager.checkSession(sessionToken, ADMIN);
		return AuthUtilities.getInstance().getRoles(getContextId(session));
	}

	@Override
	public List<Permission> getPermissions(GUID sessionToken) throws Exception
	{
		Session session = SessionManager.checkSession(sessionToken, ADMIN);
		return AuthUtilities.getInstance().getPermissions(getContextId(session));
	}

	/**
	 * The roles are stored first, so the permissions' own lists of allowed roles are the ones kept.
	 */
	@Override
	public void storeRolesAndPermissions(GUID currentSessionId, List<Role> roles, List<Permission> permissions) throws Exception
	{
		SessionManager.checkSession(currentSessionId, ADMIN);
		// Roles and permissions go into one list, so they share the single transaction of store: a
		// failure on any object rolls back all of them.
		List<Object> objects = new ArrayList<Object>(roles);
		objects.addAll(permissions);
		store(objects);
	}

	/**
	 * The users of the caller's context whose user name, first name or last name begins with the
	 * text, ignoring case.
	 */
	@Override
	public List<UserInfo> findUser(GUID sessionToken, String text) throws Exception
	{
		Session session = SessionManager.checkSession(sessionToken);
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			ConditionGroup cgroup = new ConditionGroup();
			// The query reads as context AND (username OR firstname OR lastname begins with text).
			// For example, text "mü" matches a user in the same context whose last name is
			// "Müller".
			cgroup.addCondition(new Condition(null, "context", Operator.EQUALS, session.getUser().getContext()));
			ConditionGroup names = new ConditionGroup(ConditionGroup.Operator.OR);
			for (String attribute : new String[] { "username", "firstname", "lastname" })
			{
				Condition con = new Condition(null, attribute, Operator.BEGINS_WITH, text);
				con.setIgnoreCase(true);
				names.addCondition(con);
			}
			cgroup.addGroup(names);
			ComplexCondition<User> query = new ComplexCondition<User>(em, User.class);
			query.setConditions(cgroup);
			List<User> users = em.getByComplexCondition(query);
			em.closeTransaction();
			// The users are reduced to UserInfo after the transaction closes, so passwords and
			// roles are not returned to the caller.
			List<UserInfo> infos = new ArrayList<UserInfo>();
			for (User user : users)
			{
				infos.add(new UserInfo(user));
			}
			return infos;
		}
		catch (PersistenceException ex)
		{
			rollback(em);
			throw ex;
		}
	}

	/**
	 * Expects the session to have a user with a context; that context's id scopes every admin
	 * query here.
	 */
	private GUID getContextId(Session session)
	{
		return session.getUser().getContext().getId();
	}

	private void store(List<?> objects) throws PersistenceException
	{
		// All objects are stored in one transaction: the first failing store rolls back the
		// objects stored before it in this call.
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			for (Object obj : objects)
			{
				em.store(obj, Integer.MAX_VALUE);
			}
			em.closeTransaction();
		}
		catch (PersistenceException ex)
		{
			rollback(em);
			throw ex;
		}
	}

	/**
	 * Rolls back and only logs a failure of the rollback itself, so callers can rethrow the
	 * exception that led to it.
	 */
	private void rollback(EntityManager em)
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
