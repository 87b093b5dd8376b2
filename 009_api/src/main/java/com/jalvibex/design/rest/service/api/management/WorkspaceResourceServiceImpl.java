/*
 * Serves the workspace REST layer on top of the design management service: it builds workspace
 * queries limited to what the current user may see, looks up a workspace by key, creates
 * workspaces and switches their visibility. The query building, the visibility change and the
 * ownership check all read the caller's security scope from DesignSecurityUtils. Creation and
 * visibility changes keep owner identity links in step with the private or public setting. Each of
 * those two methods runs in one transaction, so the workspace and its links change together.
 */
package com.jalvibex.design.rest.service.api.management;

import com.jalvibex.design.engine.api.management.DesignIdentityLink;
import com.jalvibex.design.engine.api.management.DesignManagementService;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.management.WorkspaceBuilder;
import com.jalvibex.design.engine.api.management.WorkspaceQuery;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WorkspaceResourceServiceImpl implements WorkspaceResourceService {

    /**
     * Source of every workspace query, save and identity-link change made in this class.
     */
    protected final DesignManagementService managementService;
    protected final WorkspacePermissionService workspacePermissionService;

    public WorkspaceResourceServiceImpl(DesignManagementService managementService, WorkspacePermissionService workspacePermissionService) {
        this.managementService = managementService;
        this.workspacePermissionService = workspacePermissionService;
    }

    @Override
    public Workspace getWorkspaceByKey(String workspaceKey) {
        WorkspaceQuery query = createWorkspaceQuery();
        query.key(workspaceKey);
        Workspace workspace = query.singleResult();
        // A missing match becomes FlowableObjectNotFoundException, so callers never receive null
        // from this method.
        if (workspace == null) {
            throw new FlowableObjectNotFoundException("Workspace with key " + workspaceKey + " not found");
        }
        return workspace;
    }

    @Override
    public WorkspaceQuery createWorkspaceQuery(String tenantId, boolean includeDefaultTenantSharedWorkspaces) {
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        WorkspaceQuery query = managementService.createWorkspaceQuery();

        // The requested tenant is honoured only for super admins; anyone else always queries their
        // own tenant. For example, a non-admin in tenant "a" who asks for "b" still gets tenant
        // "a" results. A null or empty tenantId from a super admin also falls back to their own
        // tenant.
        if (StringUtils.isNotEmpty(tenantId) && scope.hasSuperAdminRights()) {
            query.tenantId(tenantId);

        } else {
            query.tenantId(scope.getTenantId());
        }

        if (includeDefaultTenantSharedWorkspaces) {
            query.includeDefaultTenantSharedWorkspaces();
        }

        // Super admins see all workspaces of the chosen tenant, while other users are limited to
        // workspaces reachable through their user id or one of their group keys.
        if (!scope.hasSuperAdminRights()) {
            query.accessibleByUserOrGroups(scope.getUserId(), scope.getGroupKeys());
        }

        return query;
    }

    @Override
    @Transactional
    public void updateWorkspaceVisibility(Workspace workspace, String visibility) {
        // The visibility is stored first and the identity links are adjusted afterwards. Under
        // @Transactional, both are rolled back together if a later call throws a runtime
        // exception.
        managementService.updateWorkspaceVisibility(workspace.getId(), visibility);
        // Values other than "private" and "public" only change the stored visibility and leave
        // every identity link untouched.
        if (visibility.equals("private")) {
            List<DesignIdentityLink> identityLinks = managementService.findWorkspaceIdentityLinks(workspace.getTenantId(), workspace.getKey());
            DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
            boolean isCurrentUserOwner = false;
            // Only an owner link held by the current user's id counts; group owner links and the
            // user's links of other types do not. If no such link is found, the caller is added as
            // owner, so after the change the caller holds an owner link on the private workspace.
            for (DesignIdentityLink identityLink : identityLinks) {
                if ("owner".equals(identityLink.getType())) {
                    if (identityLink.getUserId() != null && identityLink.getUserId().equals(scope.getUserId())) {
                        isCurrentUserOwner = true;
                        break;
                    }
                }
            }
            if (!isCurrentUserOwner) {
                managementService.addUserAccessToWorkspace(scope.getUserId(), workspace.getTenantId(), workspace.getKey(), "owner");
            }

        } else if (visibility.equals("public")) {
            //Make sure that we remove any access rights except for the owner when making a workspace public
            String workspaceTenantId = workspace.getTenantId();
            String workspaceKey = workspace.getKey();
            List<DesignIdentityLink> identityLinks = managementService.findWorkspaceIdentityLinks(workspaceTenantId, workspaceKey);

            // Owner links are kept. Every other link is removed through its user id and,
            // separately, through its group id, so a link carrying both ids gets two removal
            // calls.
            for (DesignIdentityLink identityLink : identityLinks) {
                String type = identityLink.getType();
                if ("owner".equals(type)) {
                    continue;
                }

                if (identityLink.getUserId() != null) {
                    managementService.removeUserAccessToWorkspace(identityLink.getUserId(), workspaceTenantId,
                            workspaceKey, type);
                }
                if (identityLink.getGroupId() != null) {
                    managementService.removeGroupAccessToWorkspace(identityLink.getGroupId(), workspaceTenantId,
                            workspaceKey, type);
                }
            }
        }
    }

    @Override
    @Transactional
    public Workspace createWorkspace(WorkspaceCreateRequest request, String tenantId) {
        // The tenant comes from the argument rather than the security scope, so the caller of this
        // method decides which tenant the workspace belongs to.
        WorkspaceBuilder workspaceBuilder = managementService.createWorkspaceBuilder(tenantId, request.getKey())
                .name(request.getName())
                .description(request.getDescription())
                .allowedPackageType(request.getAllowedPackageType());

        String visibility = request.getVisibility();
        // A missing visibility defaults to public, and an unsupported value throws before save, so
        // nothing is persisted for it.
        if (visibility == null || visibility.equals("public")) {
            workspaceBuilder.publicSpace();
        } else if (visibility.equals("private")) {
            workspaceBuilder.privateSpace();
        } else {
            throw new FlowableIllegalArgumentException("Visibility " + visibility + " is not supported for creating workspaces");
        }

        Workspace workspace = workspaceBuilder.save();

        // The owner is the saved workspace's createdBy rather than anything in the request, and
        // the link is added in the same transaction as the save.
        if (workspace.isPrivate()) {
            // A private workspace gets its creator as owner
            managementService.addUserAccessToWorkspace(workspace.getCreatedBy(), workspace.getTenantId(),
                    workspace.getKey(), "owner");
        }

        return workspace;
    }

}
