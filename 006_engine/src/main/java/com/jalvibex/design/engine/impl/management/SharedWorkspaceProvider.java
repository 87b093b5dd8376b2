/*
 * Looks up the workspace shared with a workspace, found by its id.
 */
package com.jalvibex.design.engine.impl.management;

import com.jalvibex.design.engine.api.management.Workspace;

public interface SharedWorkspaceProvider {

    Workspace findSharedWorkspaceForWorkspaceId(String workspaceId);

}
