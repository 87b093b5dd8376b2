/*
 * Works out the caller's role on a workspace and turns that role into permission strings.
 * getRoleForWorkspace resolves OWNER, MODELER, READER or no role from super-admin rights, the
 * tenant match, public or admin status and the workspace's identity links. getPermissions builds
 * the string set from the static tables, keyed by the workspace's allowed package type, and
 * hasPermission tests membership in that set. The three has…Permissions methods compare the role
 * directly and never consult the tables. Identity links are fetched again on each call that
 * reaches that branch.
 */
package com.jalvibex.design.rest.service.api.management;

import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.DesignIdentityLink;
import com.jalvibex.design.engine.api.management.DesignManagementService;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.security.api.DesignSecurityScope;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class WorkspacePermissionServiceImpl implements WorkspacePermissionService {

    /**
     * Modeler-level strings per package type. A package type with no entry here gets no modeler
     * strings at all.
     */
    private static final Map<PackageType, Collection<String>> MODELER_PERMISSIONS_PER_PACKAGE = Map.of(
        PackageType.app,
        Set.of(
            "workspace.app.create",
            "workspace.app.edit",
            "workspace.app.model.create"
        ),
        PackageType.plugin,
        Set.of(
            "workspace.plugin.create",
            "workspace.plugin.edit",
            "workspace.plugin.model.create"
        )
    );
    /**
     * Strings added for owners on top of the modeler set, again chosen by the allowed package
     * type.
     */
    private static final Map<PackageType, Collection<String>> OWNER_PERMISSIONS_PER_PACKAGE = Map.of(
        PackageType.app,
        Set.of(
            "workspace.app.refresh-relations"
        ),
        PackageType.plugin,
        Set.of(
            "workspace.plugin.refresh-relations"
        )
    );
    
    /**
     * Owner strings that apply whatever the package type. "workspace.plugin-management" is the
     * string that WorkspacePluginResource requires for linking, unlinking and listing available
     * plugins.
     */
    private static final Collection<String> OWNER_PERMISSIONS = Set.of(
        "workspace.edit",
        "workspace.delete",
        "workspace.plugin-management",
        "workspace.visibility.edit",
        "workspace.allowed-package-type.edit",
        "workspace.shared-workspace.edit",
        "workspace.identity-link.edit"
    );
    
    /**
     * Used here only to load the workspace's identity links.
     */
    protected final DesignManagementService managementService;

    public WorkspacePermissionServiceImpl(DesignManagementService managementService) {
        this.managementService = managementService;
    }

    @Override
    public boolean hasPermission(String permission, Workspace workspace, DesignSecurityScope securityScope) {
        return getPermissions(workspace, securityScope).contains(permission);
    }

    @Override
    public Collection<String> getPermissions(Workspace workspace, DesignSecurityScope securityScope) {
        Role role = getRoleForWorkspace(workspace, securityScope);
        
        // READER gets the same empty set as no role: readers hold no permission strings, so read
        // access can only be tested through hasReadPermissions.
        if (role == null || role == Role.READER) {
            return Collections.emptySet();
        } else {
            // This is the immutable table entry, returned as is for MODELER, so callers cannot
            // modify the result.
            Collection<String> modelerPermissions = MODELER_PERMISSIONS_PER_PACKAGE.getOrDefault(
                workspace.getAllowedPackageType(), 
                Collections.emptySet()
            );
            
            if (role == Role.MODELER) {
                return modelerPermissions;
                
            } else {
                // A fresh HashSet keeps the shared static sets untouched while the groups are
                // combined. For an owner of an app workspace the result is 7 general + 3 modeler +
                // 1 owner-app = 11 strings.
                Collection<String> ownerPermissions = new HashSet<>(OWNER_PERMISSIONS);
                ownerPermissions.addAll(modelerPermissions);
                ownerPermissions.addAll(
                    OWNER_PERMISSIONS_PER_PACKAGE.getOrDefault(
                        workspace.getAllowedPackageType(), 
                        Collections.emptySet()
                    )
                );
                return ownerPermissions;
            }
        }
    }

    @Override
    public boolean hasOwnerPermissions(Workspace workspace, DesignSecurityScope securityScope) {
        return getRoleForWorkspace(workspace, securityScope) == Role.OWNER;
    }

    @Override
    public boolean hasModelerPermissions(Workspace workspace, DesignSecurityScope securityScope) {
        Role role = getRoleForWorkspace(workspace, securityScope);
        return role == Role.OWNER || role == Role.MODELER;
    }

    @Override
    public boolean hasReadPermissions(Workspace workspace, DesignSecurityScope securityScope) {
        // Any resolved role, READER included, grants read access.
        return getRoleForWorkspace(workspace, securityScope) != null;
    }

    protected Role getRoleForWorkspace(Workspace workspace, DesignSecurityScope securityScope) {
        // Order matters: super admin is checked before the tenant comparison, so a super admin is
        // owner of workspaces in any tenant.
        if (securityScope.hasSuperAdminRights()) {
            return Role.OWNER;
            
        } else if (!Objects.equals(workspace.getTenantId(), securityScope.getTenantId())) {
            return null;
            
        } else if (workspace.isPublic() && securityScope.hasAdminRights()) {
            return Role.OWNER;
            
        } else {
            // as a user or tenant admin (for private workspaces) we need to check the identity links
            List<DesignIdentityLink> workspaceIdentityLinks = managementService.findWorkspaceIdentityLinks(
                workspace.getTenantId(),
                workspace.getKey()
            );

            String userId = securityScope.getUserId();
            Set<String> groupKeys = securityScope.getGroupKeys();

            Role role = null;

            for (DesignIdentityLink identityLink : workspaceIdentityLinks) {
                Role roleForIdentityLink = getRoleForIdentityLinkType(identityLink.getType());

                // we are looking for the highest role we can obtain
                if (roleForIdentityLink != null && (role == null || roleForIdentityLink.compareTo(role) > 0)) {
                    boolean linkApplies = false;

                    // A user link matches only when its non-null user id equals the caller's id,
                    // so a null caller id never matches here.
                    if (identityLink.getUserId() != null && identityLink.getUserId().equals(userId)) {
                        // check if the identity link is linked to the user we are checking
                        linkApplies = true;

                    } else if (identityLink.getGroupId() != null && groupKeys.contains(identityLink.getGroupId())) {
                        // check if the identity link is linked to a group for which the user is a member of
                        linkApplies = true;
                    }

                    if (linkApplies) {
                        role = roleForIdentityLink;
                    }
                }
                
                // OWNER is the top role, so the remaining links cannot change the result.
                if (role == Role.OWNER) {
                    break;
                }
            }

            // The fallback applies only when no link matched. A user with a reader link on a
            // public workspace therefore stays READER rather than becoming MODELER.
            if (role == null && workspace.isPublic()) {
                // allows modeling in a public workspace when the user does not have an identity link
                role = Role.MODELER;
            }

            return role;
        } 
    }

    protected Role getRoleForIdentityLinkType(String identityLinkType) {
        // Link types other than these three map to null, and the loop skips them.
        return switch (identityLinkType) {
            case "owner" -> Role.OWNER;
            case "modeler" -> Role.MODELER;
            case "reader" -> Role.READER;
            default -> null;
        };
    }

    /**
     * The declaration order is what compareTo uses when picking the highest role, so reordering
     * these constants changes the results.
     */
    protected enum Role {
        READER,
        MODELER, // app/plugin creation/editing and model creation
        OWNER
    }
}
