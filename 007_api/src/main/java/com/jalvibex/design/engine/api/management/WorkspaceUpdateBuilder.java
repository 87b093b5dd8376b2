/*
 * Changes a workspace's key, name and description, with workspaceId choosing the target.
 */
package com.jalvibex.design.engine.api.management;

public interface WorkspaceUpdateBuilder {

    /**
     * Required before update(), because createWorkspaceUpdateBuilder binds no id.
     */
    WorkspaceUpdateBuilder workspaceId(String workspaceId);

    WorkspaceUpdateBuilder key(String key);

    WorkspaceUpdateBuilder name(String name);

    WorkspaceUpdateBuilder description(String description);

    Workspace update();
}
