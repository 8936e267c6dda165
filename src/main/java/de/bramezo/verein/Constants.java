/*
 * Shared constant values for the plugin: its identifier, permission types looked up by name,
 * extension point identifiers and a setting key.
 */
package de.bramezo.verein;

import de.bramezo.authentication.PermissionType;

public interface Constants {

    String PLUGIN_ID = "de.bramezo.verein";

    /**
     * Interface fields are implicitly public static final, so each lookup runs once when Constants
     * is first initialized, and every user shares the resulting object.
     */
    PermissionType EDIT_BANKING_PERMISSION = PermissionType.getFromString("editBankingPermission");
    PermissionType READ_BANKING_PERMISSION = PermissionType.getFromString("readBankingPermission");
    PermissionType READ_MITGLIED_PERMISSION = PermissionType.getFromString("readMitgliedPermission");
    PermissionType WRITE_MITGLIED_PERMISSION = PermissionType.getFromString("writeMitgliedPermission");
    PermissionType READ_DIENST_PERMISSION = PermissionType.getFromString("readDienstPermission");
    PermissionType WRITE_DIENST_PERMISSION = PermissionType.getFromString("writeDienstPermission");
    PermissionType READ_GERAET_PERMISSION = PermissionType.getFromString("readGeraetPermission");
    PermissionType WRITE_GERAET_PERMISSION = PermissionType.getFromString("writeGeraetPermission");

    /**
     * Each extension point identifier is PLUGIN_ID plus a dot and a suffix, so these strings must
     * follow any change to PLUGIN_ID.
     */
    String EXCLUDELIST_EXT_POINT = "de.bramezo.verein.excludelist";
    String MITGLIED_EXT_POINT = "de.bramezo.verein.mitglied";
    String DIENST_EXT_POINT = "de.bramezo.verein.dienst";
    String GERAET_EXT_POINT = "de.bramezo.verein.geraet";

    String AUTO_DELETE_MITGLIEDER_MONTH = "autoDeleteMitglieder.month";

    String DELETE_MITGLIED_EXT_POINT = "de.bramezo.verein.deleteMitglied";


}
