/*
 * Converts engine Workspace objects into REST response objects in three forms. The full form
 * copies identity, tenant, descriptive, visibility, package-type and audit fields into a
 * WorkspaceResponse. The shared form copies only id, key and name into a SharedWorkspace. The list
 * form runs each element through the single-workspace map, so it applies the same rules to every
 * entry. A null input yields null at each level.
 */
package com.jalvibex.design.rest.service.api.management;

import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.rest.service.api.management.WorkspaceResponse.SharedWorkspace;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class WorkspaceMapperImpl implements WorkspaceMapper {

    @Override
    public WorkspaceResponse map(Workspace workspace) {
        if (workspace == null) {
            return null;
        }

        WorkspaceResponse workspaceResponse = new WorkspaceResponse();

        workspaceResponse.setId(workspace.getId());
        workspaceResponse.setKey(workspace.getKey());
        workspaceResponse.setTenantId(workspace.getTenantId());
        workspaceResponse.setName(workspace.getName());
        workspaceResponse.setDescription(workspace.getDescription());
        workspaceResponse.setVisibility(workspace.getVisibility());
        workspaceResponse.setAllowedPackageType(workspace.getAllowedPackageType());
        // The creation time is converted with toInstant only when present; otherwise createdAt on
        // the response stays unset instead of failing on a null.
        if (workspace.getCreatedAt() != null) {
            workspaceResponse.setCreatedAt(workspace.getCreatedAt().toInstant());
        }
        workspaceResponse.setCreatedBy(workspace.getCreatedBy());
        // The update time follows the same rule: it is left unset when absent.
        if (workspace.getUpdatedAt() != null) {
            workspaceResponse.setUpdatedAt(workspace.getUpdatedAt().toInstant());
        }
        workspaceResponse.setUpdatedBy(workspace.getUpdatedBy());

        return workspaceResponse;
    }

    @Override
    public SharedWorkspace mapToShared(Workspace workspace) {
        if (workspace == null) {
            return null;
        }

        SharedWorkspace sharedWorkspace = new SharedWorkspace();

        sharedWorkspace.setId(workspace.getId());
        sharedWorkspace.setKey(workspace.getKey());
        sharedWorkspace.setName(workspace.getName());

        return sharedWorkspace;
    }

    @Override
    public List<WorkspaceResponse> map(List<Workspace> workspaces) {
        if (workspaces == null) {
            return null;
        }

        // The list is presized to the input and keeps its order. A null element in the input
        // becomes a null entry, because map returns null for it.
        List<WorkspaceResponse> list = new ArrayList<>(workspaces.size());
        for (Workspace workspace : workspaces) {
            list.add(map(workspace));
        }

        return list;
    }
}
