/*
 * Fills in a missing default workspace key on the current-user response. It prefers the workspace
 * key stored for the user. Otherwise it picks a workspace only when exactly one candidate exists,
 * searching public workspaces first and private ones only when no public workspace is visible.
 * Every lookup goes through createQuery, so all candidates share the same tenant and access
 * restriction.
 */
package com.jalvibex.design.rest.service.api.user;

import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.engine.api.management.DesignManagementService;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.management.WorkspaceQuery;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import java.security.Principal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.Ordered;

public class WorkspaceCurrentUserEnhancer implements DesignCurrentUserEnhancer, Ordered {

    /**
     * Value returned by getOrder for Spring's Ordered contract; lower values sort earlier among
     * ordered beans.
     */
    public static final int ORDER = 0;

    protected final DesignManagementService managementService;
    protected final DesignIdentityService identityService;

    public WorkspaceCurrentUserEnhancer(DesignManagementService managementService, DesignIdentityService identityService) {
        this.managementService = managementService;
        this.identityService = identityService;
    }

    @Override
    public void enhanceCurrentUser(DesignCurrentUserResponse currentUserResponse, Principal principal) {
        // A default already set on the response is never overwritten, and no workspace queries
        // run.
        if (currentUserResponse.getDefaultWorkspace() == null) {
            // Try to get the default workspace from the user model
            DesignSecurityScope scope = DesignSecurityUtils.getSecurityScope(principal);
            String defaultWorkspaceKey = identityService.getUserDefaultWorkspace(scope.getUserId(), scope.getTenantId());

            Workspace workspace = null;
            if (StringUtils.isNotEmpty(defaultWorkspaceKey)) {
                // If the stored key yields no workspace visible through createQuery, workspace
                // stays null and the public/private search below decides.
                workspace = createQuery(scope).key(defaultWorkspaceKey).singleResult();
            }

            boolean lookForPrivateWorkspaces = true;
            if (workspace == null) {
                // A page of two is enough to tell zero, one and several apart. For example, with
                // three public workspaces the list holds two entries, so none is chosen.
                List<Workspace> workspaces = createQuery(scope).onlyPublic().listPage(0, 2);
                if (workspaces.size() == 1) {
                    workspace = workspaces.get(0);
                }
                // Private workspaces are searched only when no public workspace is visible. With
                // two or more public ones the choice is ambiguous, and the default stays unset.
                lookForPrivateWorkspaces = workspaces.isEmpty();
            }
            
            if (workspace == null && lookForPrivateWorkspaces) {
                List<Workspace> workspaces = createQuery(scope).onlyPrivate().listPage(0, 2);
                if (workspaces.size() == 1) {
                    workspace = workspaces.get(0);
                }
            }
            
            
            if (workspace != null) {
                currentUserResponse.setDefaultWorkspace(workspace.getKey());
            }
        }
    }
    
    protected WorkspaceQuery createQuery(DesignSecurityScope scope) {
        WorkspaceQuery query = managementService.createWorkspaceQuery().tenantId(scope.getTenantId());
        // Admins see every workspace in the tenant. Other users see only workspaces granted to
        // their user id or one of their group keys.
        if (!scope.hasAdminRights()) {
            query.accessibleByUserOrGroups(scope.getUserId(), scope.getGroupKeys());
        }
        
        return query;
    }

    @Override
    public int getOrder() {
        return ORDER;
    }
}
