package de.bramezo.authentication;

import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.Element;
import de.bramezo.trizia.Extension;
import de.bramezo.trizia.ExtensionManager;
import de.bramezo.util.GUID;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The permissions and roles of a context as the database holds them. The permission types are
 * declared by the plugins under the defaultPermissions extension point, each as
 * <code>&lt;permission type="..."/&gt;</code>.
 */
public class DefaultAuthUtilities extends AuthUtilities
{
    private static final Log LOG = Log.getLogger(DefaultAuthUtilities.class);

    @Override
    public void initPermissions(AuthenticationContext context)
    {
        initPermissions(context, null);
    }

    /**
     * Stores a permission for each declared type the context has none of yet, held by each given
     * role.
     */
    @Override
    public void initPermissions(AuthenticationContext context, List<Role> roles)
    {
        EntityManager em = EntityManager.getDefaultEntityManager();
        try
        {
            em.startTransaction();
            Set<String> types = new HashSet<>();
            for (Permission perm : em.getByConditionAsList(Permission.class, "context_id='" + context.getId() + "'", 0))
            {
                types.add(perm.getType());
            }
            boolean added = false;
            for (Extension ext : ExtensionManager.getExtensionPoint(Constants.DEFAULT_PERMISSIONS_EXT_POINT).getExtensions())
            {
                for (Element el : ext.getXml().getChildsByName("permission"))
                {
                    String type = el.getAttribute("type");
                    if (types.add(type))
                    {
                        Permission perm = new Permission(context);
                        perm.setType(type);
                        for (int i = 0; roles != null && i < roles.size(); i++)
                        {
                            roles.get(i).addPermission(perm);
                        }
                        em.store(perm, Integer.MAX_VALUE);
                        added = true;
                    }
                }
            }
            for (int i = 0; added && roles != null && i < roles.size(); i++)
            {
                em.store(roles.get(i), Integer.MAX_VALUE);
            }
            em.closeTransaction();
        }
        catch (Exception ex)
        {
            LOG.error("Unable to init the permissions", ex);
            rollback(em);
        }
    }

    /**
     * The permission of that type in the context of the current thread's user, or null.
     */
    @Override
    public Permission getPermission(String type)
    {
        AuthenticationContext context = SessionManager.getInstance().getContext();
        List<Permission> perms = context == null ? null : getPermissions(context.getId());
        for (int i = 0; perms != null && i < perms.size(); i++)
        {
            if (type.equals(perms.get(i).getType())) return perms.get(i);
        }
        return null;
    }

    @Override
    public List<Permission> getPermissions()
    {
        return getPermissions(SessionManager.getInstance().getContext().getId());
    }

    @Override
    public List<Role> getRoles()
    {
        return getRoles(SessionManager.getInstance().getContext().getId());
    }

    /**
     * @param contextId the id of the AuthenticationContext; null if the query fails
     */
    @Override
    public List<Permission> getPermissions(GUID contextId)
    {
        return getByContext(Permission.class, contextId);
    }

    /**
     * @param contextId the id of the AuthenticationContext; null if the query fails
     */
    @Override
    public List<Role> getRoles(GUID contextId)
    {
        return getByContext(Role.class, contextId);
    }

    private <T> List<T> getByContext(Class<T> c, GUID contextId)
    {
        EntityManager em = EntityManager.getDefaultEntityManager();
        List<T> list = null;
        try
        {
            em.startTransaction();
            list = em.getByConditionAsList(c, "context_id='" + contextId + "'", Integer.MAX_VALUE);
            em.closeTransaction();
        }
        catch (PersistenceException ex)
        {
            LOG.error("", ex);
            rollback(em);
        }
        return list;
    }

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
