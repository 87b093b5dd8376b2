package com.jalvibex.design.engine.impl.setup;

import java.util.Collection;

/**
 * JSON document describing a tenant to set up: its workspaces, its users and who administers it.
 * Jackson fills the fields through their getters.
 */
public class TenantSetupDocument {

    protected String id;
    protected String name;
    protected String description;
    protected Collection<WorkspaceSetupDocument> workspaces;
    protected Collection<UserSetupDocument> users;
    protected WorkspaceSetupDocument.Permissions adminPermissions;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Collection<WorkspaceSetupDocument> getWorkspaces() {
        return workspaces;
    }

    public Collection<UserSetupDocument> getUsers() {
        return users;
    }

    public WorkspaceSetupDocument.Permissions getAdminPermissions() {
        return adminPermissions;
    }
}
