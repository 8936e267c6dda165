/*
 * Holds a user's id, name fields, password string, roles and authentication context. It hands the
 * name fields and the role list to the validation collectors. Equality and hashing use only the
 * generated GUID, so two users with identical names stay distinct and each user works as a map or
 * set key.
 */
package de.bramezo.authentication;

import de.bramezo.log.Log;
import de.bramezo.util.GUID;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidateableObjectContainer;
import de.bramezo.validation.objects.VList;
import de.bramezo.validation.objects.VString;

import java.io.Serializable;
import java.util.List;

public class User extends AbstractValidateableObjectContainer implements Serializable
{
    private static final Log LOG = Log.getLogger(User.class);

    private GUID id = new GUID();

    private VString username = new VString(20);

    private VString firstname = new VString(30);

    private VString lastname = new VString(30);

    private String password;

    private VList<Role> roles = new VList<>();
    
    private AuthenticationContext context;

    /**
     * Returns the superclass list plus the three name fields and the role list.
     */
    @Override
    public List<ValidateableObject<?>> getValidateableObjectsForCollector()
    {
        List<ValidateableObject<?>> list = super.getValidateableObjectsForCollector();
        list.add(username);
        list.add(firstname);
        list.add(lastname);
        list.add(roles);
        return list;
    }

    
    /**
     * Adds the role list as a container whatever the recursive flag says; the flag only goes to
     * the superclass.
     */
    @Override
    public List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean recursive)
    {
        List<ValidateableObjectContainer> list = super.getValidateableObjectContainersForCollector(recursive);
        list.add(roles);
        return list;
    }

    public String getPassword()
    {
        return password;
    }

    /**
     * The string is stored as given, with no transformation here.
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    public VString getUsername()
    {
        return username;
    }

    public VString getFirstname()
    {
        return firstname;
    }

    public VString getLastname()
    {
        return lastname;
    }

    /**
     * Returns the field itself; Permission and SessionManager read a user's roles through its
     * getValue().
     */
    public VList<Role> getRoles()
    {
        return roles;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Compares ids only, matching hashCode, so a user loaded again with the same GUID equals
        // the earlier instance.
        if (this == obj) return true;
        if (obj instanceof User)
        {
            User value = (User) obj;
            return value.getId().equals(getId());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return getId().hashCode();
    }

    public GUID getId()
    {
        return id;
    }

    public AuthenticationContext getContext()
    {
        return context;
    }

    public void setContext(AuthenticationContext context)
    {
        this.context = context;
    }

    public void addRole(Role role)
    {
        roles.add(role);
    }
}
