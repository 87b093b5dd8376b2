/*
 * Contract for finding the system workspace tied to a workspace id.
 */
package com.jalvibex.design.engine.impl.management;

import com.jalvibex.design.engine.api.management.Workspace;

public interface SystemWorkspaceProvider {

    Workspace findSystemWorkspaceForWorkspaceId(String workspaceId);

}
