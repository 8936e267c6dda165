/*
 * Describes one permission of a given type inside an authentication context, together with the
 * roles granted it. It decides access either for the current thread's user, found through the
 * session manager, or for one given role. A role grants access only while it is in the allowed
 * list and is not deleted. Identity rests on a generated GUID, so two permissions of the same type
 * are still unequal.
 */
package de.bramezo.authentication;

import de.bramezo.util.GUID;
import de.bramezo.util.Localizer;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.objects.VList;

import java.io.Serializable;
import java.util.List;

public class Permission extends AbstractValidateableObjectContainer implements Serializable
{
    static
    {
        Localize.getString("");
    }

    public static final String READ = "readPermission";

    public static final String WRITE = "writePermission";

    private GUID id = new GUID();

    private VList<Role> allowedRoles = new VList<>();

    private String type;

    private AuthenticationContext context;

    public Permission(AuthenticationContext context)
    {
        super();
        this.context = context;
    }

    @SuppressWarnings("unused")
    private Permission()
    {}

    /**
     * Adds the granted-role list to whatever the superclass hands to the collector.
     */
    @Override
    public List<ValidateableObject<?>> getValidateableObjectsForCollector()
    {
        List<ValidateableObject<?>> list = super.getValidateableObjectsForCollector();
        list.add(allowedRoles);
        return list;
    }

    /**
     * Returns true at the first role of the current user that is allowed and not deleted. It
     * returns false when no user is logged in on this thread or when no role qualifies.
     */
    public boolean isAccessAllowed()
    {
        boolean allowed = false;
        SessionManager sm = SessionManager.getInstance();
        User user = sm.getUser();
        if (user != null)
        {
            List<Role> roles = user.getRoles().getValue();
            for (int i = 0; i < roles.size(); i++)
            {
                // The loop overwrites allowed on each pass, but the early return keeps the first
                // true.
                allowed = allowedRoles.contains(roles.get(i)) && !roles.get(i).isDeleted();
                if (allowed) return allowed;
            }
        }
        return allowed;
    }

    public String getName()
    {
        // The type selects the localization key; for example, type readPermission looks up
        // Permission.readPermission.text.
        return Localizer.getStringGlobally("Permission." + type + ".text");
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality compares ids only, matching hashCode below.
        if (this == obj) return true;
        if (obj instanceof Permission)
        {
            Permission value = (Permission) obj;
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

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void addAllowedRole(Role e)
    {
        allowedRoles.add(e);
    }

    @Override
    public String toString()
    {
        return getClass().getName() + " " + getType() + " " + getId();
    }

    public AuthenticationContext getContext()
    {
        return context;
    }

    /**
     * This is the same test the user loop applies, for a single role; SessionManager.checkSession
     * calls it once per role.
     */
    public boolean isAccessAllowed(Role role)
    {
        return allowedRoles.contains(role) && !role.isDeleted();
    }

    public void removeAllowedRole(Role role)
    {
        allowedRoles.remove(role);
    }
}
