/*
 * A role in an authentication context, identified by a GUID and holding a name and a list of
 * permissions. getValidateableObjectsForCollector hands the name and the permission list to
 * validation on top of what the superclass collects. addPermission links both sides, adding the
 * permission here and this role to the permission. The context is plain state, set from outside.
 */
package de.bramezo.authentication;

import de.bramezo.util.GUID;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.objects.VList;
import de.bramezo.validation.objects.VString;

import java.io.Serializable;
import java.util.List;

/**
 * Identity is the GUID alone, so a role loaded twice is found in Permission.allowedRoles and
 * User.roles.
 */
public class Role extends AbstractValidateableObjectContainer implements Serializable
{
    /**
     * A new GUID for each new role. equals and hashCode use only this, so it must stay unchanged
     * while the role is a key in a hash-based set or map.
     */
    private GUID id = new GUID();

    private VString name = new VString(30);

    private VList<Permission> permissions = new VList<>();

    private AuthenticationContext context;

    @Override
    public List<ValidateableObject<?>> getValidateableObjectsForCollector()
    {
        // The superclass's list is extended, so its own entries stay included; id and context are
        // not validated.
        List<ValidateableObject<?>> list = super.getValidateableObjectsForCollector();
        list.add(name);
        list.add(permissions);
        return list;
    }

    /**
     * Holds the permission and lets it allow this role; the permission's allowedRoles decide
     * Permission.isAccessAllowed.
     */
    public void addPermission(Permission permission)
    {
        permissions.add(permission);
        permission.addAllowedRole(this);
    }

    public VString getName()
    {
        return name;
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

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj instanceof Role)
        {
            Role value = (Role) obj;
            return value.getId().equals(getId());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return getId().hashCode();
    }
}
