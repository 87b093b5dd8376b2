/*
 * Declares the permission checks for one workspace against a caller's security scope. One method
 * tests a single permission string, one lists every granted string, and three check access at the
 * owner, modeler and read level.
 */
package com.jalvibex.design.rest.service.api.management;

import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.security.api.DesignSecurityScope;

import java.util.Collection;

public interface WorkspacePermissionService {

    boolean hasPermission(String permission, Workspace workspace, DesignSecurityScope securityScope);
    
    Collection<String> getPermissions(Workspace workspace, DesignSecurityScope securityScope);

    boolean hasOwnerPermissions(Workspace workspace, DesignSecurityScope securityScope);

    boolean hasModelerPermissions(Workspace workspace, DesignSecurityScope securityScope);

    boolean hasReadPermissions(Workspace workspace, DesignSecurityScope securityScope);

}
