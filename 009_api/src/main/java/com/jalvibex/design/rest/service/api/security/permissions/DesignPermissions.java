/*
 * Central catalogue of permission keys, held as dot-separated string constants. They cover
 * workspace-wide actions, per-package-type actions for apps and plugins, and edits to workspace
 * settings such as visibility and sharing. packageCreatePermission maps a package type to the
 * matching create key.
 */
package com.jalvibex.design.rest.service.api.security.permissions;

import com.jalvibex.design.engine.api.PackageType;

public interface DesignPermissions {

    String WORKSPACE_EDIT = "workspace.edit";
    String WORKSPACE_DELETE = "workspace.delete";
    String WORKSPACE_PLUGIN_MANAGEMENT = "workspace.plugin-management";

    String WORKSPACE_APP_CREATE = "workspace.app.create";
    String WORKSPACE_APP_EDIT = "workspace.app.edit";
    String WORKSPACE_APP_MODEL_CREATE = "workspace.app.model.create";
    String WORKSPACE_APP_REFRESH_RELATIONS = "workspace.app.refresh-relations";

    String WORKSPACE_PLUGIN_CREATE = "workspace.plugin.create";
    String WORKSPACE_PLUGIN_EDIT = "workspace.plugin.edit";
    String WORKSPACE_PLUGIN_MODEL_CREATE = "workspace.plugin.model.create";
    String WORKSPACE_PLUGIN_REFRESH_RELATIONS = "workspace.plugin.refresh-relations";

    String WORKSPACE_VISIBILITY_EDIT = "workspace.visibility.edit";
    String WORKSPACE_ALLOWED_PACKAGE_TYPE_EDIT = "workspace.allowed-package-type.edit";
    String WORKSPACE_SHARED_WORKSPACE_EDIT = "workspace.shared-workspace.edit";
    String WORKSPACE_IDENTITY_LINK_EDIT = "workspace.identity-link.edit";

    /**
     * Exhaustive switch expression with no default: adding a PackageType constant breaks
     * compilation here until it gets a case, and a null type throws NullPointerException.
     */
    static String packageCreatePermission(PackageType type) {
        return switch (type) {
            case app -> WORKSPACE_APP_CREATE;
            case plugin -> WORKSPACE_PLUGIN_CREATE;
        };
    }
}
