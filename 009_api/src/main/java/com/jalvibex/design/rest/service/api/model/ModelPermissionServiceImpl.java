package com.jalvibex.design.rest.service.api.model;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.security.api.DesignSecurityScope;

/**
 * Checks the workspace that owns the model. The given workspace is used only when the model is in
 * it.
 */
public class ModelPermissionServiceImpl implements ModelPermissionService {

    protected final WorkspacePermissionService workspacePermissionService;
    protected final DesignEngineConfiguration engineConfiguration;

    public ModelPermissionServiceImpl(WorkspacePermissionService workspacePermissionService, 
            DesignEngineConfiguration engineConfiguration) {
        this.workspacePermissionService = workspacePermissionService;
        this.engineConfiguration = engineConfiguration;
    }

    /**
     * Always gives the same result as the check without a package model.
     */
    @Override
    public boolean hasModelerPermissions(Workspace workspace, Model packageModel, Model model, DesignSecurityScope scope) {
        return hasModelerPermissions(workspace, model, scope);
    }

    @Override
    public boolean hasModelerPermissions(Workspace workspace, Model model, DesignSecurityScope scope) {
        // model.getWorkspaceId() must not be null, or equals throws NullPointerException.
        if (model.getWorkspaceId().equals(workspace.getId())) {
            // The model is in the workspace
            return workspacePermissionService.hasModelerPermissions(workspace, scope);

        } else {
            // The model is not in the workspace, so it is in a different workspace.
            Workspace systemWorkspace = findSystemWorkspace(workspace);
            // A missing system workspace counts as not matching, so the model's own workspace is
            // looked up and checked.
            if (systemWorkspace == null || !systemWorkspace.getId().equals(model.getWorkspaceId())) {
                // The workspace referenced from the model is not the system workspace so we need to check permissions to it
                Workspace modelWorkspace = engineConfiguration.getManagementService()
                                .createWorkspaceQuery()
                                .id(model.getWorkspaceId())
                                .singleResult();

                // Checked against the model's workspace, not the one the caller passed in.
                return workspacePermissionService.hasModelerPermissions(modelWorkspace, scope);
            } else {
                // Models in the system workspace get no modeler permissions
                return false;
            }
        }
    }

    @Override
    public boolean hasOwnerPermissions(Workspace workspace, Model model, DesignSecurityScope scope) {
        // Same branching as hasModelerPermissions. Keep the two in step so models in the system
        // workspace are refused by both.
        if (model.getWorkspaceId().equals(workspace.getId())) {
            // The model is in the workspace
            return workspacePermissionService.hasOwnerPermissions(workspace, scope);

        } else {
            // The model is not in the workspace, so it is in a different workspace.
            Workspace systemWorkspace = findSystemWorkspace(workspace);
            if (systemWorkspace == null || !systemWorkspace.getId().equals(model.getWorkspaceId())) {
                // The workspace referenced from the model is not the system workspace so we need to check permissions to it
                Workspace modelWorkspace = engineConfiguration.getManagementService()
                                .createWorkspaceQuery()
                                .id(model.getWorkspaceId())
                                .singleResult();

                return workspacePermissionService.hasOwnerPermissions(modelWorkspace, scope);
            } else {
                // Models in the system workspace get no owner permissions
                return false;
            }
        }
    }

    /**
     * Runs through the command executor so the provider gets a command context. The lookup uses
     * the given workspace's id, not the model's.
     */
    protected Workspace findSystemWorkspace(Workspace workspace) {
        return engineConfiguration.getCommandExecutor().execute(commandContext -> engineConfiguration
                .getSystemWorkspaceProvider()
                .findSystemWorkspaceForWorkspaceId(workspace.getId()));
    }
}
