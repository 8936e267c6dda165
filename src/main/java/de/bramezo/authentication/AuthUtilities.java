/*
 * Holds the single process-wide source of permissions and roles. A subclass constructor registers
 * itself as the instance, and building a second one throws. Callers reach it through getInstance,
 * which returns null until some subclass has been built.
 */
package de.bramezo.authentication;

import de.bramezo.util.GUID;

import java.util.List;

public abstract class AuthUtilities
{
    private static AuthUtilities instance;
    
    protected AuthUtilities()
    {
        if(instance != null) throw new RuntimeException("Duplicate initialization of " + getClass().getName());
        instance = this;
    }
    
    public static AuthUtilities getInstance()
    {
        return instance;
    }
    
    public abstract void initPermissions(AuthenticationContext context);

    public abstract void initPermissions(AuthenticationContext context, List<Role> roles);
    
    public abstract Permission getPermission(String id);
    
    public abstract List<Permission> getPermissions();
    
    public abstract List<Role> getRoles();

    public abstract List<Permission> getPermissions(GUID contextId);
    
    public abstract List<Role> getRoles(GUID contextId);
}
