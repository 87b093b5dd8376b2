/*
 * Filters workspaces by id, key, text, tenant, visibility, access and shared-workspace link.
 */
package com.jalvibex.design.engine.api.management;

import com.jalvibex.design.engine.api.PackageType;

import java.util.Collection;

import org.flowable.common.engine.api.query.Query;

/**
 * Filters chain and return the query; the inherited Flowable Query methods run it and choose the
 * sort direction.
 */
public interface WorkspaceQuery extends Query<WorkspaceQuery, Workspace> {

    WorkspaceQuery id(String id);

    WorkspaceQuery idIn(Collection<String> ids);

    WorkspaceQuery idNotIn(Collection<String> ids);

    WorkspaceQuery idNotEqualTo(String id);

    WorkspaceQuery key(String key);

    WorkspaceQuery keyLike(String keyLike);

    WorkspaceQuery keyLikeIgnoreCase(String keyLikeIgnoreCase);

    WorkspaceQuery keyNotEqualTo(String keyNotEqualTo);

    WorkspaceQuery keyNotIn(Collection<String> keyNotIn);

    WorkspaceQuery searchText(String searchText);

    WorkspaceQuery allowedPackageType(PackageType allowedPackageType);

    WorkspaceQuery tenantId(String tenantId);

    /**
     * Matches workspaces that the given user or any of the listed groups can access.
     */
    WorkspaceQuery accessibleByUserOrGroups(String userId, Collection<String> groupIds);

    WorkspaceQuery onlyPublic();

    WorkspaceQuery onlyPrivate();

    WorkspaceQuery sharedWorkspaceId(String sharedWorkspaceId);

    /**
     * Keeps only workspaces with no shared workspace set, where sharedWorkspaceId matches one
     * particular link.
     */
    WorkspaceQuery withoutSharedWorkspace();

    /**
     * Widens results to include shared workspaces of the default tenant.
     */
    WorkspaceQuery includeDefaultTenantSharedWorkspaces();

    WorkspaceQuery orderByKey();

    WorkspaceQuery orderByName();

}
