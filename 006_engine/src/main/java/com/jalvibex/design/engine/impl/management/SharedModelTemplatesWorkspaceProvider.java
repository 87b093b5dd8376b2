/*
 * Looks up the workspace that provides shared model templates for a workspace id.
 */
package com.jalvibex.design.engine.impl.management;

import com.jalvibex.design.engine.api.management.Workspace;

public interface SharedModelTemplatesWorkspaceProvider {

    Workspace findSharedWorkspaceForWorkspaceId(String workspaceId);

}
