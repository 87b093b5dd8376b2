package com.jalvibex.design.engine.api.idm;

/**
 * Contains constants for privileges in the design application
 *
 */
public interface DesignPrivileges {

    /* engine privileges */

    String ADMIN = "admin";

    /**
     * These strings are the privilegeKey values passed to DesignIdentityService, so changing one
     * changes which stored privileges match.
     */
    String AI = "ai";

    String FORM_COMPONENT_DEVELOPER = "formComponentDeveloper";

    String USER_MANAGEMENT = "userManagement";

    String TAG_MANAGEMENT = "tagManagement";

    String PALETTE_MANAGEMENT = "paletteManagement";
    
    String ACCESS_TOKENS = "accessTokens";
    
    String ACCESS_ADMIN = "access-admin";

    String WORKSPACE_CREATE = "workspaceCreate";

    /* filter access privileges */

    /**
     * Can see the tenant management page to set tenant options.
     */
    String TENANT_MANAGEMENT = "tenantManagement";

    String TUTORIAL = "tutorial";

    String PLUGIN_MANAGEMENT = "pluginManagement";

    String LICENSE_MANAGEMENT = "licenseManagement";

    String LICENSE_UPLOAD = "licenseUpload";

}
