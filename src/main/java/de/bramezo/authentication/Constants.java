package de.bramezo.authentication;

/**
 * Shared keys. The extension point id begins with PLUGIN_ID.
 */
public interface Constants
{
    public String DEFAULT_PERMISSIONS_EXT_POINT = "de.bramezo.authentication.defaultPermissions";
    
    public String PLUGIN_ID = "de.bramezo.authentication";

    public String ADMIN_PERMISSION = "adminPermission";
}
