/*
 * Declares the remote calls that list and save users, roles and permissions and that search users
 * by text. Each call takes a session GUID as its first argument and may throw any Exception.
 */
package de.bramezo.authentication.rcp;

import de.bramezo.authentication.Permission;
import de.bramezo.authentication.Role;
import de.bramezo.authentication.User;
import de.bramezo.authentication.UserInfo;
import de.bramezo.util.GUID;

import java.util.List;

public interface AuthenticationService
{
   public List<User> getUsers(GUID sessionToken) throws Exception;
   public void storeUsers(GUID sessionToken, List<User> users) throws Exception;
   public List<Role> getRoles(GUID sessionToken) throws Exception;
   public List<Permission> getPermissions(GUID sessionToken) throws Exception;
   /**
    * Roles and permissions are saved together in one call, while users have their own store
    * method.
    */
   public void storeRolesAndPermissions(GUID currentSessionId, List<Role> roles, List<Permission> permissions) throws Exception;
   public List<UserInfo> findUser(GUID sessionToken, String text) throws Exception;
}
