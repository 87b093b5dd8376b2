/*
 * Contract for deciding which states, such as read-only, a workspace has for a given user's
 * security scope.
 */
package com.jalvibex.design.rest.service.api.management;

import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.security.api.DesignSecurityScope;

import java.util.Collection;

public interface WorkspaceStateProvider {
    
    Collection<WorkspaceState> getWorkspaceState(Workspace workspace, DesignSecurityScope securityScope);

}
