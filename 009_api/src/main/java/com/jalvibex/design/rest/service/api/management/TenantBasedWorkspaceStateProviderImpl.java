/*
 * Decides a workspace's state from tenant ownership. Super admins and users of the workspace's own
 * tenant get no restriction (an empty collection), and everyone else sees the workspace as
 * read-only.
 */
package com.jalvibex.design.rest.service.api.management;

import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.security.api.DesignSecurityScope;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

public class TenantBasedWorkspaceStateProviderImpl implements WorkspaceStateProvider {

    @Override
    public Collection<WorkspaceState> getWorkspaceState(Workspace workspace, DesignSecurityScope securityScope) {
        if (securityScope.hasSuperAdminRights()) {
            return Collections.emptyList();
        }

        // Objects.equals treats two null tenant ids as a match, so the user is not restricted in
        // that case.
        if (Objects.equals(workspace.getTenantId(), securityScope.getTenantId())) {
            return Collections.emptyList();
        }

        return Collections.singleton(WorkspaceState.readonly);
    }
}
