package de.bramezo.authentication;

/**
 * The name of a permission, as Permission.getType() holds it (e.g. "readMitgliedPermission").
 */
public final class PermissionType
{
    private final String name;

    private PermissionType(String name)
    {
        this.name = name;
    }

    public static PermissionType getFromString(String name)
    {
        return new PermissionType(name);
    }

    public String getName()
    {
        return name;
    }
}
